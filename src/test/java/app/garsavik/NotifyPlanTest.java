/*
 * Unit-tests NotifyPlan, a line-based reminder plan made of a header, a daily minute, a quiet
 * window and dated rows of three counts: reminders, low stock and backup. Expected times are built
 * in UTC through the at helper, so they do not depend on the machine's zone. The tests cover each
 * parse refusal code, how the quiet window moves a message to its end, and which row is due given
 * a cursor of the last consumed date. They also cover the wording chosen for each count.
 */
package app.garsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** The reminder plan's rules: what parse refuses, the quiet window, and which day is due. */
public class NotifyPlanTest {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * Format version 1, with the reminders and low kinds on and backup off.
     */
    private static final String HEAD = "SHOPNOTIFY 1\nreminders 1\nlow 1\nbackup 0\n";

    /**
     * Builds epoch millis for a UTC wall-clock time. clear() zeroes the seconds and millis, and
     * the month is lowered by one because Calendar months start at 0.
     */
    private static long at(int y, int m, int d, int hour, int min) {
        Calendar c = Calendar.getInstance(UTC);
        c.clear();
        c.set(y, m - 1, d, hour, min);
        return c.getTimeInMillis();
    }

    /**
     * Passes only when parse throws IllegalArgumentException whose message is exactly the expected
     * code.
     */
    private static void refused(String code, String text) {
        try {
            NotifyPlan.parse(text);
            fail("parsed: " + text);
        } catch (IllegalArgumentException e) {
            assertEquals(text, code, e.getMessage());
        }
    }

    @Test
    public void parseRefusesEveryDeviationWithItsCode() {
        String ok = HEAD + "daily 1200\nquiet 1320 420\nday 2024-02-29 1 0 0\n";
        // A valid plan serializes back to the same text, so parse keeps every field.
        assertEquals(ok, NotifyPlan.parse(ok).serialize());
        refused("empty", "");
        refused("toobig", ok + "x".repeat(NotifyPlan.MAX_TEXT));
        refused("bad-chars", "\n");
        // CRLF line ends are refused as bad-chars, not read as blank lines.
        refused("bad-chars", ok.replace("\n", "\r\n"));
        refused("short", HEAD + "daily 1200\n");
        // A trailing space on a header line is refused, so fields must match exactly.
        refused("bad-header", ok.replace("SHOPNOTIFY 1", "SHOPNOTIFY 1 "));
        refused("bad-low", ok.replace("low 1", "low 2"));
        refused("bad-backup", ok.replace("backup 0", "backup 0 "));
        // 1440 is out of range, and a leading zero as in 0720 and a negative minute are both
        // refused.
        refused("bad-daily", ok.replace("daily 1200", "daily 1440"));
        refused("bad-daily", ok.replace("daily 1200", "daily 0720"));
        refused("bad-daily", ok.replace("daily 1200", "daily -1"));
        // Quiet bounds are minutes too, and 1440 is refused there.
        refused("bad-quiet", ok.replace("quiet 1320 420", "quiet 1320 1440"));
        // Dates are checked against the calendar: the leap day passes only in a leap year, and
        // month 13 fails.
        refused("bad-date", ok.replace("2024-02-29", "2023-02-29"));
        refused("bad-date", ok.replace("2024-02-29", "2024-13-01"));
        // A reminder count of 10000 passes, as the last line checks, while 10001 fails. The third
        // count fails at 3651.
        refused("bad-count", ok.replace(" 1 0 0", " 10001 0 0"));
        refused("bad-count", ok.replace(" 1 0 0", " 1 0 3651"));
        // A repeated date is refused, so rows must come in strictly increasing date order.
        refused("bad-order", ok + "day 2024-02-29 1 0 0\n");
        // A row with only two counts, or an empty line, is bad-day.
        refused("bad-day", ok + "day 2024-03-01 1 0\n");
        refused("bad-day", ok + "\n");
        // MAX_DAYS + 1 rows with distinct increasing dates, 28 per month, leave the row count as
        // the only fault.
        StringBuilder many = new StringBuilder(HEAD + "daily 1\nquiet 0 0\n");
        for (int i = 0; i <= NotifyPlan.MAX_DAYS; i++)
            many.append(String.format("day 2025-%02d-%02d 1 0 0\n", 1 + i / 28, 1 + i % 28));
        refused("many-days", many.toString());
        assertEquals(10000, NotifyPlan.parse(ok.replace(" 1 0 0", " 10000 0 0")).days.get(0).reminders);
    }

    @Test
    public void quietWindowMovesTheMessageToItsEnd() {
        NotifyPlan late = NotifyPlan.parse(HEAD + "daily 1380\nquiet 1320 420\nday 2025-03-10 1 0 0\n");
        // The window 1320 to 420 wraps midnight: 1380 and 419 are inside it, while 420, its end,
        // and 600 are not.
        assertTrue(late.inQuiet(1380));
        assertTrue(late.inQuiet(419));
        assertFalse(late.inQuiet(420));
        assertFalse(late.inQuiet(600));
        NotifyPlan.Day day = late.days.get(0);
        // Daily 1380 is 23:00, inside the window, so the message moves to the window's end, 07:00
        // the next morning.
        assertEquals(at(2025, 3, 11, 7, 0), late.effectiveMillis(day, UTC));
        NotifyPlan early = NotifyPlan.parse(HEAD + "daily 300\nquiet 1320 420\nday 2025-03-10 1 0 0\n");
        // Daily 300 is 05:00, inside the window after midnight, so it moves to 07:00 the same day.
        assertEquals(at(2025, 3, 10, 7, 0), early.effectiveMillis(early.days.get(0), UTC));
        // Equal start and end make an empty window, so daily 540 stays at 09:00.
        NotifyPlan day9 = NotifyPlan.parse(HEAD + "daily 540\nquiet 600 600\nday 2025-03-10 1 0 0\n");
        assertFalse(day9.inQuiet(600));
        assertEquals(at(2025, 3, 10, 9, 0), day9.effectiveMillis(day9.days.get(0), UTC));
        // A moved day is due on the morning it moved to, and nothing is due inside the window.
        assertNull(late.due(at(2025, 3, 11, 6, 59), null, UTC));
        assertEquals(day, late.due(at(2025, 3, 11, 7, 0), null, UTC));
    }

    @Test
    public void dueNextAlarmAndCursorFollowTheDays() {
        NotifyPlan p = NotifyPlan.parse(HEAD + "daily 480\nquiet 0 0\n"
                + "day 2025-03-10 2 0 0\nday 2025-03-11 0 0 5\nday 2025-03-12 0 1 0\n");
        long noon11 = at(2025, 3, 11, 12, 0);
        // The 10th is not today and the 11th counts only a disabled kind: nothing is due.
        assertNull(p.due(noon11, null, UTC));
        // The next alarm is the 12th at 08:00 (daily 480), the next row with an enabled count. A
        // cursor already at the 12th leaves none, reported as 0.
        assertEquals(at(2025, 3, 12, 8, 0), p.nextAlarmMillis(noon11, null, UTC));
        assertEquals(0, p.nextAlarmMillis(noon11, "2025-03-12", UTC));
        // With no cursor, consumedThrough moves up to today. A cursor that is already later is
        // kept.
        assertEquals("2025-03-11", p.consumedThrough(noon11, null, UTC));
        assertEquals("2025-03-12", p.consumedThrough(noon11, "2025-03-12", UTC));
        // The 10th is due from 08:00 that day. One minute earlier nothing is due, and a cursor at
        // the 10th keeps it from repeating.
        assertEquals("2025-03-10", p.due(at(2025, 3, 10, 8, 0), null, UTC).date);
        assertNull(p.due(at(2025, 3, 10, 7, 59), null, UTC));
        assertNull(p.due(at(2025, 3, 10, 9, 0), "2025-03-10", UTC));
        // windowOk holds on the 11th but not from the last row's day on. It holds 60 days before
        // the first row but not 63 days before.
        assertTrue(p.windowOk(noon11, UTC));
        assertFalse(p.windowOk(at(2025, 3, 12, 0, 0), UTC));
        assertTrue(p.windowOk(at(2025, 3, 11, 0, 0), UTC));
        assertFalse(p.windowOk(at(2025, 1, 6, 0, 0), UTC));
        assertTrue(p.windowOk(at(2025, 1, 9, 0, 0), UTC));
        // dateOf with offset 1 crosses the month end: a late hour on the last day of February
        // gives 1 March.
        assertEquals("2025-03-01", NotifyPlan.dateOf(at(2025, 2, 28, 23, 0), UTC, 1));
    }

    @Test
    public void wordingFollowsTheCount() {
        // The wording follows the count: separate forms for one, two and three to ten, and a
        // singular noun from eleven on. For reminders, true adds a leading word.
        assertEquals("اليوم عندك تذكير واحد", NotifyPlan.text("reminders", 1, true));
        assertEquals("عندك تذكيرين", NotifyPlan.text("reminders", 2, false));
        assertEquals("عندك 10 تذكيرات", NotifyPlan.text("reminders", 10, false));
        assertEquals("عندك 11 تذكير", NotifyPlan.text("reminders", 11, false));
        assertEquals("صنف واحد قليل أو خالص", NotifyPlan.text("low", 1, true));
        assertEquals("3 أصناف قليلة أو خالصة", NotifyPlan.text("low", 3, true));
        assertEquals("صار 12 يوم بلا نسخة احتياطية جديدة برّا التلفون", NotifyPlan.text("backup", 12, true));
        // An unknown kind gives empty text but a general title, and kind names are case-sensitive.
        assertEquals("", NotifyPlan.text("other", 1, true));
        assertEquals("دفتر المحل", NotifyPlan.title("other"));
        assertFalse(NotifyPlan.kindOk("Low"));
    }
}
