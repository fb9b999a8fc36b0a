/*
 * Robolectric tests that drive the reminder notifications through the ShopNative bridge, the way
 * the page would: a plan text is set, the alarm it schedules is fired, and the posted
 * notifications are checked and then tapped. Alarm, notification and permission state are read
 * back through Robolectric shadows of the system services. Each test builds its own Page, which
 * launches MainActivity and gives call and await. The first test depends on its order of steps:
 * the plan must be set before its alarm is fired, and the stored lastFired entry must be removed
 * before firing, or nothing is posted.
 */
package app.garsavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.TimeZone;

/** Jobs 15 and 16: reminders from the plan to a tapped notification, and the permission. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    /**
     * Both tests share this application and its notification manager, so permission grants and the
     * enabled flag set through their shadows are seen by the activity under test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Builds a plan in the text form that setNotifyPlan accepts: a version header, flag lines, and
     * one day line for today and one for tomorrow. Both dates come from NotifyPlan.dateOf in the
     * default time zone, so the plan stays valid whatever zone the tests run in. The 3 on today's
     * line is the count that shows up in the reminders text.
     */
    private static String plan(long now) {
        TimeZone z = TimeZone.getDefault();
        return "SHOPNOTIFY 1\nreminders 1\nlow 1\nbackup 0\ndaily 0\nquiet 0 0\n"
                + "day " + NotifyPlan.dateOf(now, z, 0) + " 3 2 9\n"
                + "day " + NotifyPlan.dateOf(now, z, 1) + " 1 0 0\n";
    }

    @Test
    public void reminderAlarmPostsNotificationsThatOpenTheirScreen() throws Exception {
        // The permission is granted first because the test counts the notifications that get
        // posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Page p = new Page();
        long now = System.currentTimeMillis();
        assertEquals("ok", p.call("setNotifyPlan", plan(now)));
        // The bridge returns the time as a Double, so it is narrowed to a long before it is
        // compared with the alarm's trigger time.
        long next = ((Double) p.call("notifyNextAt")).longValue();
        String tomorrow = NotifyPlan.dateOf(now, TimeZone.getDefault(), 1);
        // The next alarm falls on tomorrow's date and not today's, since setting the plan already
        // counts today as handled.
        assertEquals(tomorrow, NotifyPlan.dateOf(next, TimeZone.getDefault(), 0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm is pending, at the time the bridge reported, and its PendingIntent
        // targets NotifyReceiver.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(next, alarm.triggerAtTime);
        assertEquals(NotifyReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Today's day was marked done when the plan was set; clearing the cursor makes it due.
        NotifyAlarms.prefs(app).edit().remove("lastFired").commit();
        // Sending the alarm's PendingIntent by hand plays the alarm going off. Idling the main
        // looper then lets the receiver finish before the posted notifications are read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Today's line yields two notifications, which are looked up by their ids 1501 and 1502.
        // Each has its own channel and text.
        assertEquals(2, posted.size());
        Notification reminders = shadowOf(nm).getNotification(1501);
        assertEquals("reminders", reminders.getChannelId());
        assertEquals("تذكيرات الزباين", reminders.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("اليوم عندك 3 تذكيرات", reminders.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notify, reminders.getSmallIcon().getResId());
        Notification low = shadowOf(nm).getNotification(1502);
        assertEquals("صنفين قليلين أو خالصين", low.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Firing leaves the next alarm at the same tomorrow time.
        assertEquals(next, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Tapping opens MainActivity on the kind: once when it starts, at once when it runs.
        reminders.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        // Launching a fresh Page with the tapped intent covers the cold-start path. takeNotifyKind
        // hands the kind out once and returns null on the second call.
        Page opened = new Page(tap);
        assertEquals("reminders", opened.call("takeNotifyKind"));
        assertNull(opened.call("takeNotifyKind"));
        low.contentIntent.send();
        // The already running activity receives the second tap through newIntent, and it reports
        // the kind through the __onNotifyOpen callback instead of takeNotifyKind.
        opened.controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("low", opened.await("__onNotifyOpen"));

        // Clearing the plan cancels the alarm, and notifyNextAt then reports 0.0.
        p.call("clearNotifyPlan");
        assertEquals(0.0, p.call("notifyNextAt"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Only version 1 of the header is accepted. A plan whose dates start three days back is
        // refused as bad:window.
        assertEquals("bad:bad-header", p.call("setNotifyPlan", plan(now).replace("SHOPNOTIFY 1", "SHOPNOTIFY 2")));
        assertEquals("bad:window", p.call("setNotifyPlan",
                plan(now - 3 * 24 * 3600 * 1000L)));
    }

    @Test
    public void notificationPermissionIsAskedAndSettingsOpen() {
        Page p = new Page();
        // Before any request is made, the state is ask.
        assertEquals("ask", p.call("notifyState"));
        p.call("requestNotifyPermission");
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(p.activity).getLastRequestedPermission().requestedPermissions);
        // A refusal is reported as blocked, both through the callback and through notifyState
        // afterwards.
        p.answerPermissions(false);
        assertEquals("blocked", p.await("__onNotifyPerm"));
        assertEquals("blocked", p.call("notifyState"));
        p.call("requestNotifyPermission");
        p.answerPermissions(true);
        assertEquals("granted", p.await("__onNotifyPerm"));
        // With the permission granted but notifications switched off at the manager, the state
        // becomes off.
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals("off", p.call("notifyState"));

        // openAppSettings opens the app details screen through a package: Uri. openNotifySettings
        // instead names the package in EXTRA_APP_PACKAGE.
        assertEquals(true, p.call("openAppSettings"));
        Intent settings = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:app.garsavik", settings.getDataString());
        assertEquals(true, p.call("openNotifySettings"));
        settings = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("app.garsavik", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
