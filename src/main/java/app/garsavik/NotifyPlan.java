/*
 * Reads, checks and writes a small line-based schedule, then answers the alarm questions from it.
 * parse turns the text into an immutable NotifyPlan and refuses any deviation with an
 * IllegalArgumentException whose message is a short code; serialize writes the same form back.
 * windowOk, due, nextAlarmMillis and consumedThrough all walk the days list and share
 * effectiveMillis and inQuiet. The caller carries the consumedThrough date between calls, feeding
 * the value returned by consumedThrough into later due and nextAlarmMillis calls. title and text
 * build the notification wording for each kind and count.
 */
package app.garsavik;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The notification plan: when to remind about debts, low stock and backups.
 * The phone keeps only this schedule, no ledger. The version number in the
 * header is the contract: a different version is refused.
 */
public final class NotifyPlan {

    /**
     * Kind keys; the same words are the keywords of the three flag lines in the text form.
     */
    public static final String REMINDERS = "reminders";
    public static final String LOW = "low";
    public static final String BACKUP = "backup";
    /**
     * The fixed order in which anyCount checks the kinds.
     */
    public static final String[] KINDS = new String[]{REMINDERS, LOW, BACKUP};

    /** Most day lines a plan file may carry. */
    static final int MAX_DAYS = 62;
    /** How many days ahead of today the plan's days may reach. */
    static final int HORIZON_DAYS = 62;
    /**
     * Largest reminders or low count parseDay accepts for one day: 10000 passes, 10001 is refused.
     */
    static final int MAX_COUNT = 10000;
    /** Days since the last backup saturate far below overflow. */
    static final int MAX_BACKUP_DAYS = 3650;
    /**
     * Longest accepted plan text in chars, measured before the final line feed is stripped.
     */
    static final int MAX_TEXT = 8192;

    /**
     * Per-kind switches read from the flag lines; a disabled kind never makes a day count in
     * anyCount.
     */
    public final boolean remindersOn;
    public final boolean lowOn;
    public final boolean backupOn;
    /** Minutes of the local day: fire time, and the start/end of the quiet
     *  window. quietStart == quietEnd means no quiet window. */
    public final int dailyMin;
    public final int quietStart;
    public final int quietEnd;
    /**
     * Strictly ascending by date with no repeats, as parse enforces, and unmodifiable.
     */
    public final List<Day> days;

    /**
     * One parsed day line: the date string as written, its numeric parts, and the three per-kind
     * counts.
     */
    public static final class Day {
        public final String date;       // civil YYYY-MM-DD
        public final int year, month, dayOfMonth;
        public final int reminders, low, backupDays;

        Day(String date, int year, int month, int dayOfMonth, int reminders,
            int low, int backupDays) {
            this.date = date;
            this.year = year;
            this.month = month;
            this.dayOfMonth = dayOfMonth;
            this.reminders = reminders;
            this.low = low;
            this.backupDays = backupDays;
        }

        /** The count for a known kind; 0 for anything unknown. */
        public int count(String kind) {
            if (REMINDERS.equals(kind)) return reminders;
            if (LOW.equals(kind)) return low;
            if (BACKUP.equals(kind)) return backupDays;
            return 0;
        }
    }

    /**
     * Copies days into a fresh unmodifiable list, so later changes to the caller's list do not
     * reach the plan.
     */
    private NotifyPlan(boolean remindersOn, boolean lowOn, boolean backupOn,
                       int dailyMin, int quietStart, int quietEnd,
                       List<Day> days) {
        this.remindersOn = remindersOn;
        this.lowOn = lowOn;
        this.backupOn = backupOn;
        this.dailyMin = dailyMin;
        this.quietStart = quietStart;
        this.quietEnd = quietEnd;
        this.days = Collections.unmodifiableList(new ArrayList<>(days));
    }

    /**
     * True only for the three kind keys; the comparison is exact and case-sensitive, and null
     * gives false.
     */
    public static boolean kindOk(String kind) {
        return REMINDERS.equals(kind) || LOW.equals(kind) || BACKUP.equals(kind);
    }

    /**
     * Unknown or null kinds are reported as disabled.
     */
    public boolean enabled(String kind) {
        if (REMINDERS.equals(kind)) return remindersOn;
        if (LOW.equals(kind)) return lowOn;
        if (BACKUP.equals(kind)) return backupOn;
        return false;
    }

    /** Is there something real to remind about on this day? */
    public boolean anyCount(Day d) {
        // A day whose counts are all zero, or whose only non-zero counts belong to disabled kinds,
        // has nothing to announce, and due and nextAlarmMillis skip it.
        for (String k : KINDS)
            if (enabled(k) && d.count(k) > 0) return true;
        return false;
    }

    /**
     * The first six lines are fixed in order and content; every further line must be a day line.
     */
    public static NotifyPlan parse(String text) {
        if (text == null || text.length() == 0)
            throw new IllegalArgumentException("empty");
        // A bounded content cannot produce a pathological split: this is
        // checked BEFORE split.
        if (text.length() > MAX_TEXT)
            throw new IllegalArgumentException("toobig");
        // Each line LF-terminated. Without a final blank line from split —
        // one terminator removed, because the last line too is required.
        if (text.endsWith("\n")) text = text.substring(0, text.length() - 1);
        // Checked after the strip: a text of only a line feed becomes empty and is refused here. A
        // second trailing line feed survives as an empty last line and later fails in tokens.
        if (text.length() == 0 || text.indexOf('\r') >= 0 || text.indexOf('\t') >= 0)
            throw new IllegalArgumentException("bad-chars");

        // Limit -1 keeps empty lines, so a blank line anywhere is seen and refused rather than
        // silently dropped.
        String[] lines = text.split("\n", -1);
        // Header, three flags, daily and quiet make six lines; with at most 62 day lines, 68 lines
        // is the ceiling.
        if (lines.length < 6)
            throw new IllegalArgumentException("short");
        if (lines.length > 6 + MAX_DAYS)
            throw new IllegalArgumentException("many-days");

        // Exact match with one space: trailing spaces or any other version number are refused.
        if (!"SHOPNOTIFY 1".equals(lines[0]))
            throw new IllegalArgumentException("bad-header");
        // Flag lines are positional, so their order in the file is fixed as reminders, low,
        // backup.
        boolean reminders = flagLine(lines[1], REMINDERS);
        boolean low = flagLine(lines[2], LOW);
        boolean backup = flagLine(lines[3], BACKUP);

        // intLine already refuses signs, so only 1439, the last minute of a day (23:59), bounds
        // this value.
        int daily = intLine(lines[4], "daily", 1, 0)[0];
        // Upper bound only: values out of range are refused, not clamped.
        if (daily > 1439) throw new IllegalArgumentException("bad-daily");
        // Two minute values: equal ones mean no quiet window, and a start greater than the end
        // means the window wraps past midnight.
        int[] q = intLine(lines[5], "quiet", 2, 0);
        if (q[0] > 1439 || q[1] > 1439)
            throw new IllegalArgumentException("bad-quiet");

        List<Day> days = new ArrayList<>();
        String previous = null;
        for (int i = 6; i < lines.length; i++) {
            String[] t = tokens(lines[i], 5, "bad-day");
            if (!"day".equals(t[0])) throw new IllegalArgumentException("bad-day");
            Day d = parseDay(t);
            // Ascending, no duplicates.
            if (previous != null && d.date.compareTo(previous) <= 0)
                throw new IllegalArgumentException("bad-order");
            previous = d.date;
            days.add(d);
        }
        return new NotifyPlan(reminders, low, backup, daily, q[0], q[1], days);
    }

    /** Tokens separated by single spaces; the count must be exact and no
     *  token may be empty. */
    private static String[] tokens(String line, int expected, String err) {
        // Limit -1 keeps a trailing empty token, so "low 1 " splits into three parts and fails the
        // count check.
        String[] t = line.split(" ", -1);
        if (t.length != expected) throw new IllegalArgumentException(err);
        for (String s : t)
            if (s.length() == 0) throw new IllegalArgumentException(err);
        return t;
    }

    private static boolean flagLine(String line, String name) {
        // For name "low" the line must be exactly "low 0" or "low 1"; anything else throws with
        // code "bad-low".
        String[] t = tokens(line, 2, "bad-" + name);
        if (!name.equals(t[0])
                || (!"0".equals(t[1]) && !"1".equals(t[1])))
            throw new IllegalArgumentException("bad-" + name);
        return "1".equals(t[1]);
    }

    /** Unsigned decimals without a leading zero (0 by itself), up to 7 digits.
     *  Everything else — '-', '+', '2.5', hex, '1_000', spaces — is an error. */
    private static int uint(String s, String err) {
        // Seven digits cap the value at 9999999, so the accumulation below cannot overflow an int.
        if (s.length() == 0 || s.length() > 7)
            throw new IllegalArgumentException(err);
        // "0" alone passes; "07" and "00" fail.
        if (s.length() > 1 && s.charAt(0) == '0')
            throw new IllegalArgumentException(err);
        int value = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') throw new IllegalArgumentException(err);
            value = value * 10 + (c - '0');
        }
        return value;
    }

    /** A line of keyword, then `skip` tokens that are not read, then exactly
     *  `count` unsigned decimal fields. */
    private static int[] intLine(String line, String kw, int count, int skip) {
        // With skip 0, as every caller here passes, the fields start at token 1.
        int first = skip + 1;
        // Example: intLine("quiet 1320 420", "quiet", 2, 0) expects exactly three tokens and
        // returns {1320, 420}.
        String[] t = tokens(line, first + count, "bad-" + kw);
        if (!kw.equals(t[0])) throw new IllegalArgumentException("bad-" + kw);
        int[] v = new int[count];
        for (int i = 0; i < count; i++)
            v[i] = uint(t[first + i], "bad-" + kw);
        return v;
    }

    /**
     * Takes the five tokens of a day line whose keyword parse has already checked.
     */
    private static Day parseDay(String[] t) {
        String date = t[1];   // YYYY-MM-DD
        // The shape check comes first, so digits can read positions 0–3, 5–6 and 8–9 without
        // running off the string.
        if (date.length() != 10 || date.charAt(4) != '-' || date.charAt(7) != '-')
            throw new IllegalArgumentException("bad-date");
        int y = digits(date, 0, 4), mo = digits(date, 5, 2), d = digits(date, 8, 2);
        // Calendar-valid: leap years and month lengths included.
        if (y < 2020 || y > 2099 || mo < 1 || mo > 12 || d < 1 || d > 31)
            throw new IllegalArgumentException("bad-date");
        // A non-lenient UTC calendar throws when the time is computed for an impossible date:
        // 2023-02-29 becomes "bad-date", while 2024-02-29 passes.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setLenient(false);
        cal.clear();                       // without this, set(Y,M,D) keeps
        cal.set(y, mo - 1, d);             // the whole time of the clock: a
        try {                              // date-only day must be
            cal.getTimeInMillis();         // reproducible anywhere
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("bad-date");
        }

        // Counts follow the same unsigned, no-leading-zero rule as the header numbers; backupDays
        // is capped at 3650 rather than 10000.
        int reminders = uint(t[2], "bad-count");
        int low = uint(t[3], "bad-count");
        int backup = uint(t[4], "bad-count");
        if (reminders > MAX_COUNT || low > MAX_COUNT || backup > MAX_BACKUP_DAYS)
            throw new IllegalArgumentException("bad-count");
        return new Day(date, y, mo, d, reminders, low, backup);
    }

    /**
     * Reads n ASCII digits starting at from; any other character, a sign included, is a
     * "bad-date".
     */
    private static int digits(String s, int from, int n) {
        int v = 0;
        for (int i = from; i < from + n; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') throw new IllegalArgumentException("bad-date");
            v = v * 10 + (c - '0');
        }
        return v;
    }

    /** The canonical text form, as parse reads it. */
    public String serialize() {
        // Writes exactly the layout parse expects, each line ending in a line feed; parse strips
        // the final one, so serializing and then parsing gives back an equal plan.
        StringBuilder s = new StringBuilder();
        s.append("SHOPNOTIFY 1\n");
        s.append(REMINDERS).append(' ').append(remindersOn ? 1 : 0).append('\n');
        s.append(LOW).append(' ').append(lowOn ? 1 : 0).append('\n');
        s.append(BACKUP).append(' ').append(backupOn ? 1 : 0).append('\n');
        s.append("daily ").append(dailyMin).append('\n');
        s.append("quiet ").append(quietStart).append(' ').append(quietEnd).append('\n');
        for (Day d : days) {
            s.append("day ").append(d.date).append(' ').append(d.reminders)
             .append(' ').append(d.low).append(' ').append(d.backupDays).append('\n');
        }
        return s.toString();
    }

    // -- The algorithms --------------------------------------------------

    /** Do all of the plan's days lie within [yesterday, today+HORIZON]? */
    public boolean windowOk(long nowMillis, TimeZone zone) {
        // Dates are compared as strings: with four-digit years and two-digit months and days,
        // lexical order is calendar order, e.g. "2024-09-30" < "2024-10-01".
        String first = dateOf(nowMillis, zone, -1);
        // Both bounds use the given zone; a day exactly yesterday or exactly 62 days ahead still
        // passes, and one day further either way fails.
        String last = dateOf(nowMillis, zone, HORIZON_DAYS);
        for (Day d : days)
            if (d.date.compareTo(first) < 0 || d.date.compareTo(last) > 0)
                return false;
        return true;
    }

    /**
     * The local date in zone, moved by plusDays through Calendar.add so month and year rollovers
     * come out right; Locale.US keeps the digits ASCII to match the parsed dates.
     */
    static String dateOf(long millis, TimeZone zone, int plusDays) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(millis);
        if (plusDays != 0) c.add(Calendar.DAY_OF_MONTH, plusDays);
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Takes a minute of the local day, 0–1439. With quietStart 1320 and quietEnd 420
     * (22:00–07:00), 1380 and 419 are quiet, while 420 and 600 are not; the end minute is always
     * outside.
     */
    public boolean inQuiet(int minute) {
        if (quietStart == quietEnd) return false;
        return quietStart < quietEnd
                ? minute >= quietStart && minute < quietEnd
                : minute >= quietStart || minute < quietEnd;
    }

    /** When `day`'s message is supposed to appear: the fire time, or — inside
     *  the quiet window — the end of that window. */
    public long effectiveMillis(Day day, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);   // lenient on purpose: the
        c.clear();                                  // effective instant may be
        c.set(day.year, day.month - 1, day.dayOfMonth,   // a skipped DST hour
              dailyMin / 60, dailyMin % 60, 0);
        // Example with quiet 1320–420: dailyMin 1380 moves day X's 23:00 to 07:00 on X+1, while
        // dailyMin 300 moves it to 07:00 on day X itself.
        if (inQuiet(dailyMin)) {
            // The fire time falls into the quiet window, so the message is
            // moved to quietEnd.
            if (quietStart > quietEnd && dailyMin >= quietStart)
                c.add(Calendar.DAY_OF_MONTH, 1);   // day X pre-midnight -> X+1 morning
            c.set(Calendar.HOUR_OF_DAY, quietEnd / 60);
            c.set(Calendar.MINUTE, quietEnd % 60);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        return c.getTimeInMillis();
    }

    /**
     * A null consumedThrough means nothing is consumed yet; otherwise only strictly later dates
     * count.
     */
    private static boolean after(String date, String consumedThrough) {
        return consumedThrough == null || date.compareTo(consumedThrough) > 0;
    }

    /** What is due right now: the latest effective time not after the clock,
     *  among unconsumed days — never the oldest. Ties are broken by the
     *  declaration order. */
    public Day due(long nowMillis, String consumedThrough, TimeZone zone) {
        // Nothing is due while the current local minute lies inside the quiet window.
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(nowMillis);
        if (inQuiet(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)))
            return null;
        // A day is only announced when its effective time falls on today's
        // local date.
        String today = dateOf(nowMillis, zone, 0);
        Day best = null;
        long bestAt = Long.MIN_VALUE;
        for (Day d : days) {
            if (!after(d.date, consumedThrough) || !anyCount(d)) continue;
            long at = effectiveMillis(d, zone);
            // A day moved into the next morning by the quiet window is therefore announced on that
            // morning's date, not its own; among matches the latest effective time wins.
            if (at <= nowMillis && today.equals(dateOf(at, zone, 0))
                    && at > bestAt) { best = d; bestAt = at; }
        }
        return best;
    }

    /** The next alarm: the earliest unconsumed effective time after the
     *  current instant. 0 if there is none. */
    public long nextAlarmMillis(long nowMillis, String consumedThrough, TimeZone zone) {
        // 0 means no alarm. Days start in 2020, so every real effective time is positive and
        // cannot be mistaken for it.
        long best = 0;
        for (Day d : days) {
            if (!after(d.date, consumedThrough) || !anyCount(d)) continue;
            long at = effectiveMillis(d, zone);
            if (at > nowMillis && (best == 0 || at < best)) best = at;
        }
        return best;
    }

    /** The latest date whose effective time has passed, or the given
     *  consumedThrough if that is later. */
    public String consumedThrough(long nowMillis, String consumedThrough, TimeZone zone) {
        // Unlike due and nextAlarmMillis, this walk ignores anyCount, so days with nothing to say
        // are consumed too once their effective time passes. A null input stays null only while no
        // day has passed.
        String max = consumedThrough;
        for (Day d : days)
            if (effectiveMillis(d, zone) <= nowMillis
                    && (max == null || d.date.compareTo(max) > 0)) max = d.date;
        return max;
    }

    // -- Text ----------------------------------------------------------

    public static String title(String kind) {
        // Any key other than the three kinds gets the general title, the same string cleanTitle
        // falls back to.
        if (REMINDERS.equals(kind)) return "تذكيرات الزباين";
        if (LOW.equals(kind)) return "بضاعة قليلة";
        if (BACKUP.equals(kind)) return "نسخة احتياطية";
        return "دفتر المحل";
    }

    /** `today` precedes the reminders text with 'اليوم عندك …'. */
    public static String text(String kind, int count, boolean today) {
        if (REMINDERS.equals(kind)) {
            // 1 and 2 have their own forms, 3 to 10 take the plural, 11 and
            // up the singular.
            String prefix = today ? "اليوم عندك " : "عندك ";
            // A count of 0 takes the count <= 10 branch and prints the digit with the plural word.
            return count == 1 ? prefix + "تذكير واحد"
                    : count == 2 ? prefix + "تذكيرين"
                    : count <= 10 ? prefix + count + " تذكيرات"
                    : prefix + count + " تذكير";
        }
        // The same four-way split by count as reminders, without a today prefix.
        if (LOW.equals(kind)) {
            return count == 1 ? "صنف واحد قليل أو خالص"
                    : count == 2 ? "صنفين قليلين أو خالصين"
                    : count <= 10 ? count + " أصناف قليلة أو خالصة"
                    : count + " صنف قليل أو خالص";
        }
        // Here the count is the number of days since the last backup, as stored in Day.backupDays.
        if (BACKUP.equals(kind)) {
            return count == 1 ? "صار يوم واحد بلا نسخة احتياطية جديدة برّا التلفون"
                    : count == 2 ? "صار يومين بلا نسخة احتياطية جديدة برّا التلفون"
                    : count <= 10 ? "صار " + count + " أيام بلا نسخة احتياطية جديدة برّا التلفون"
                    : "صار " + count + " يوم بلا نسخة احتياطية جديدة برّا التلفون";
        }
        // Unknown kinds get an empty text.
        return "";
    }
}
