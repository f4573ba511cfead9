package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.lorbevio.mahjongarena.google.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/** The game arms notifications, NotifyAlarmManager posts them, a tap launches the game. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;

    /** Moves the clock the app reads to a local time of day in January 2030. */
    private static long setClock(int day, int hour, int minute) {
        // clear() zeroes seconds and milliseconds, so trigger times compare exactly.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2030, Calendar.JANUARY, day, hour, minute);
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
        // Runs work posted on the clock change before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return c.getTimeInMillis();
    }

    private static AlarmManager alarms() {
        return RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
    }

    private static ScheduledAlarm alarmFor(int id) {
        // Alarms are found by their PendingIntent request code, which is the notification id.
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == id) return alarm;
        // Answers null when no alarm with that id is scheduled.
        return null;
    }

    private static void fire(ScheduledAlarm alarm) {
        shadowOf(alarms()).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationIsPostedAndLaunchesTheGameWithItsId() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        long now = setClock(15, 12, 0);

        // The delay is in seconds: 3600 gives now + HOUR.
        MyActivity.showNotification("Come back", 7, 3600);
        MyActivity.showNotification("Your village waits", 8, 7200);
        ScheduledAlarm alarm = alarmFor(7);
        // A single notification uses RTC, which does not wake the device. The sequence below uses
        // RTC_WAKEUP.
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(now + HOUR, alarm.triggerAtTime);

        // The alarm comes to a process where no activity was set: the notification is posted.
        MyActivity.mainActivity = null;
        fire(alarm);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("Come back", shadowOf(notification).getContentText());
        assertEquals(R.drawable.notify, notification.getSmallIcon().getResId());
        assertEquals("default", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // A second notification leaves the first one's tap working.
        fire(alarmFor(8));
        assertFalse(shadowOf(notification.contentIntent).isCanceled());

        MyActivity.mainActivity = new WeakReference<>(activity);
        MyActivity.cancelAllNotifications();
        assertEquals(0, shadowOf(manager).size());

        // Launching with the tap's saved intent hands id 7 to the game.
        Robolectric.buildActivity(MyActivity.class, tap).setup();
        assertEquals(7, MyActivity.launchNotificationID());
    }

    @Test
    public void nightIsMovedByTwelveHoursAndSequenceStepsThroughItsDays() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        long evening = setClock(15, 22, 30);
        MyActivity.showNotification("Come back", 1, 60);
        // At 22:30 a 60 s delay is left as it is.
        assertEquals(evening + 60_000, alarmFor(1).triggerAtTime);

        long night = setClock(15, 23, 0);
        MyActivity.showNotification("Come back", 1, 60);
        // At 23:00 the alarm falls in the night and is moved 12 hours: 23:01 becomes 11:01 the
        // next day.
        assertEquals(night + 60_000 + 12 * HOUR, alarmFor(1).triggerAtTime);

        // Days 1, 3 and 7 from now: each alarm re-arms the next, 1, 2, then 4 days on, at 11:00.
        MyActivity.showNotificationSequence("Your village waits", "1,3,7", 5);
        for (long days : new long[] {1, 2, 4}) {
            ScheduledAlarm alarm = alarmFor(5);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            // night is 23:00, so night + days + 12 h is 11:00 on each target day.
            assertEquals(night + days * DAY + 12 * HOUR, alarm.triggerAtTime);
            fire(alarm);
        }
        // After day 7 fires, no alarm with id 5 is left.
        assertNull(alarmFor(5));
        // The game's activity is set in this process, so nothing was posted.
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }
}
