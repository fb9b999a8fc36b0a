/*
 * Keeps a notification plan and a delivery cursor in private shared preferences, and aims one
 * wake-up alarm at the plan's next delivery. setPlan parses and checks the JSON plan, stores its
 * serialized form with the cursor moved forward, clears shown notifications and reschedules; clear
 * removes both values and the alarm. evaluate asks the plan which day is due after the cursor and
 * records that day before posting one notification per enabled category with a positive count. It
 * then schedules again, so each run leaves one alarm or none. NotifyPlan does the date work; this
 * class stores, schedules and posts.
 */
package app.garsavik;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import java.util.TimeZone;

/**
 * Stores the notification plan, keeps one alarm pointed at its next delivery, and evaluates delivery
 * whenever {@link #evaluate} runs.
 *
 * <p>The plan arrives as one JSON string ({@link #setPlan}); this class also maintains the {@code lastFired}
 * cursor, which {@link #setPlan} fast-forwards via {@link NotifyPlan#consumedThrough} so a delivery is not
 * repeated.</p>
 */
public final class NotifyAlarms {
    private static final String PREFS = "notify";
    private static final String KEY_PLAN = "plan";
    private static final String KEY_FIRED = "lastFired";
    static final String KEY_ASKED = "permAsked";
    /** Alarm identity is stable so every reschedule replaces the previous pending instance. */
    private static final int REQ_ALARM = 4300;
    /** Activity extra carrying a tapped category kind. */
    static final String EXTRA_KIND = "shopnotify";

    private NotifyAlarms() {
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stored plan, or null when none/unreadable. */
    private static NotifyPlan load(Context c) {
        String raw = prefs(c).getString(KEY_PLAN, null);
        if (raw == null) return null;
        try {
            return NotifyPlan.parse(raw);
        } catch (IllegalArgumentException ex) {
            // A stored plan that no longer parses is treated as no plan, so nextAt returns 0 and
            // evaluate cancels the alarm.
            return null;
        }
    }

    /**
     * Validate, store, and re-anchor the plan. Returns "ok" or "bad:&lt;reason&gt;".
     *
     * <p>The cursor is moved to {@link NotifyPlan#consumedThrough} under the new plan, shown notifications
     * are cancelled and the alarm is rescheduled.</p>
     */
    static String setPlan(Context c, String jsonPlan) {
        NotifyPlan plan;
        try {
            plan = NotifyPlan.parse(jsonPlan);
        } catch (IllegalArgumentException ex) {
            // The parser's exception message becomes the text after "bad:".
            return "bad:" + ex.getMessage();
        }
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        // The plan is checked against the current time and default zone, and a plan that fails is
        // rejected before anything is stored.
        if (!plan.windowOk(now, zone)) return "bad:window";
        SharedPreferences p = prefs(c);
        // The old cursor is carried into the new plan so days already handled are not delivered
        // again; a null result removes the cursor instead.
        String consumed = plan.consumedThrough(now, p.getString(KEY_FIRED, null), zone);
        // The plan's own serialized form is stored, not the raw input, so load later parses that
        // form.
        SharedPreferences.Editor ed = p.edit().putString(KEY_PLAN, plan.serialize());
        if (consumed == null) ed.remove(KEY_FIRED); else ed.putString(KEY_FIRED, consumed);
        // commit writes before returning, so the plan and cursor are persisted before the new
        // alarm is set from them.
        ed.commit();
        // Notifications built under the old plan are removed so none of them lingers after a
        // change.
        cancelShown(c);
        schedule(c);
        return "ok";
    }

    /** Delete the plan entirely: no delivery, no alarm, and shown notifications are cancelled. */
    static void clear(Context c) {
        // Both keys go, so a later setPlan starts from a null cursor.
        prefs(c).edit().remove(KEY_PLAN).remove(KEY_FIRED).commit();
        cancelAlarm(c);
        cancelShown(c);
    }

    /** Next delivery instant as epoch milliseconds, or 0 when nothing is pending. */
    static long nextAt(Context c) {
        NotifyPlan plan = load(c);
        if (plan == null) return 0;
        // The cursor lets the plan skip days already delivered; a result of 0 makes schedule set
        // no alarm.
        return plan.nextAlarmMillis(System.currentTimeMillis(),
                prefs(c).getString(KEY_FIRED, null), TimeZone.getDefault());
    }

    /** Deliver the summary that is due and not yet delivered, then reschedule. */
    static void evaluate(Context c) {
        try {
            NotifyPlan plan = load(c);
            if (plan == null) {
                cancelAlarm(c);
                return;
            }
            long now = System.currentTimeMillis();
            TimeZone zone = TimeZone.getDefault();
            // due returns the day owed after the cursor at this instant, or null when nothing is
            // owed.
            NotifyPlan.Day due = plan.due(now, prefs(c).getString(KEY_FIRED, null), zone);
            if (due != null) {
                // Cursor first, so a delivery is never repeated.
                prefs(c).edit().putString(KEY_FIRED, due.date).commit();
                // today compares the due day with dateOf(now, zone, 0) in the default zone, and
                // the result is passed on to the notification text.
                boolean today = NotifyPlan.dateOf(now, zone, 0).equals(due.date);
                show(c, plan, due, today);
            }
            // Rescheduling also runs when nothing was due, so the alarm is re-aimed after every
            // completed run.
            schedule(c);
        } catch (Throwable ignored) {
            // A receiver must never crash the process.
        }
    }

    // ── Alarm mechanics ────────────────────────────────────────────────────────

    private static PendingIntent alarmIntent(Context c) {
        // The intent carries no extras; all state is read back from preferences.
        Intent i = new Intent(c, NotifyReceiver.class);
        // FLAG_IMMUTABLE is added only from API 23, where it exists. FLAG_UPDATE_CURRENT with the
        // fixed REQ_ALARM returns a matching PendingIntent each time, so cancel finds the one
        // already scheduled.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(c, REQ_ALARM, i, flags);
    }

    private static void cancelAlarm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(alarmIntent(c));
    }

    /** Schedule the single alarm at the next deliverable instant, or none. */
    private static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = alarmIntent(c);
        am.cancel(pi); // one alarm at a time — no stacking
        // nextAt reloads the plan from preferences, so any change must be committed before
        // schedule runs.
        long at = nextAt(c);
        if (at <= 0) return;
        // From API 23, setAndAllowWhileIdle lets the alarm fire during Doze; it is inexact, so
        // delivery can come after the computed instant.
        if (Build.VERSION.SDK_INT >= 23) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, at, pi);
        }
    }

    // ── Presentation ───────────────────────────────────────────────────────────

    /** Stable per-category notification id and tap request code. */
    private static int idOf(String kind) {
        // Each kind has its own id, so a category only ever replaces its own notification; any
        // kind other than reminders or low maps to 1503.
        if ("reminders".equals(kind)) return 1501;
        if ("low".equals(kind)) return 1502;
        return 1503; // backup
    }

    private static void cancelShown(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Every kind in NotifyPlan.KINDS is cancelled by id, whether or not it is currently shown.
        for (String k : NotifyPlan.KINDS) nm.cancel(idOf(k));
    }

    private static boolean mayPost(Context c) {
        // From API 33, posting needs the POST_NOTIFICATIONS runtime permission; earlier versions
        // do not check it.
        if (Build.VERSION.SDK_INT >= 33
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        // From API 24, a user who turned off the app's notifications also blocks posting.
        if (Build.VERSION.SDK_INT >= 24 && !nm.areNotificationsEnabled()) return false;
        return true;
    }

    private static void ensureChannels(Context c) {
        // Channels exist only from API 26; older versions set sound and priority on each builder
        // instead, as show does.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        String[][] ch = {
            {"reminders", "تذكيرات الزبائن", "عدد التذكيرات المستحقة اليوم، ديون وأجهزة جاهزة، بلا أسماء أو مبالغ"},
            {"low", "بضاعة قليلة", "عدد الأصناف القليلة أو الخالصة بالمخزون"},
            {"backup", "نسخة احتياطية", "تنبيه لما تتأخر النسخة الاحتياطية برّا التلفون"},
        };
        for (String[] x : ch) {
            // An existing channel is skipped, so its name and description are set only when it is
            // first created.
            if (nm.getNotificationChannel(x[0]) != null) continue;
            // The channel id is the kind string, which show passes to the builder on API 26 and
            // up.
            NotificationChannel channel =
                    new NotificationChannel(x[0], x[1], NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(x[2]);
            nm.createNotificationChannel(channel);
        }
    }

    /** One notification per enabled category with a positive count. */
    private static void show(Context c, NotifyPlan plan, NotifyPlan.Day due, boolean today) {
        // When posting is blocked, evaluate has already moved the cursor, so that day is not
        // delivered later.
        if (!mayPost(c)) return; // not allowed to post: stay silent
        ensureChannels(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        for (String kind : NotifyPlan.KINDS) {
            int n = due.count(kind);
            // A disabled kind or a count of zero or less posts nothing and leaves any earlier
            // notification of that kind as it is.
            if (!plan.enabled(kind) || n <= 0) continue;
            Intent open = new Intent(c, MainActivity.class);
            // The kind travels as EXTRA_KIND so the activity can tell which category was tapped.
            open.putExtra(EXTRA_KIND, kind);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            // Using idOf(kind) as the request code keeps a separate tap intent per kind. With one
            // shared code, FLAG_UPDATE_CURRENT would overwrite the extra of another kind's intent.
            PendingIntent tap = PendingIntent.getActivity(c, idOf(kind), open, flags);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                b = new Notification.Builder(c, kind);
            } else {
                b = new Notification.Builder(c);
                // Before channels existed, sound, vibration, lights and priority came from these
                // builder defaults.
                b.setDefaults(Notification.DEFAULT_ALL);
                b.setPriority(Notification.PRIORITY_DEFAULT);
            }
            b.setSmallIcon(R.drawable.ic_notify)
                    .setColor(Color.rgb(217, 178, 95))
                    .setContentTitle(NotifyPlan.title(kind))
                    .setContentText(NotifyPlan.text(kind, n, today))
                    .setContentIntent(tap)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());
            // Posting with the same id replaces that kind's previous notification rather than
            // adding another.
            nm.notify(idOf(kind), b.build());
        }
    }
}
