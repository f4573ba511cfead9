/*
 * Schedules, posts and clears local reminder notifications through the system alarm service. A
 * scheduler builds a broadcast PendingIntent aimed back at this receiver, carrying text, icon,
 * step index, id and a comma-separated list of day counts. When the alarm fires, onReceive posts
 * the notification only while MyActivity.mainActivity is null, then calls setNotifyAlarmSequence
 * with the index raised by one, so a sequence moves forward one alarm at a time. The id serves as
 * both the PendingIntent request code and the notification id, so each id holds one pending alarm
 * slot and one shown notification. Every fire time passes through getDayTime.
 */
package com.galsatix.mahjongvillage;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lorbevio.mahjongarena.google.R;

import java.util.Calendar;

public class NotifyAlarmManager extends BroadcastReceiver
{
    static String TAG = "MVNotifyAlarm";

    /**
     * Extra put on the intent that launches MyActivity; the id extra name is shared with the alarm
     * intents.
     */
    public static final String NAME_NOTIFICATION_FLAG = "isNotification";
    public static final String NAME_ID = "id";
    private static final String NAME_TEXT = "text";
    private static final String NAME_ICON = "icon";
    private static final String NAME_INDEX = "index";
    /**
     * Comma-separated day counts measured from the start of the chain; setNotifyAlarm stores an
     * empty string here.
     */
    private static final String NAME_SEQUENCE = "sequence";

    /**
     * Created by setChannel on Android O and later; every notification here is posted to it.
     */
    static final String channel_id = "default";
    static final String channel_title = "Default Channel";

    /**
     * Runs for every fired alarm. Any exception, such as a sequence entry that does not parse as a
     * number, is caught and dropped, so the broadcast still ends normally.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            Log.i(TAG, "notification receive");
            if(MyActivity.mainActivity==null) notify(context, intent);

            // setNotifyAlarm stores an empty sequence, which splits to one empty entry. When the
            // stored index is zero or more, the raised index makes the follow-up call return at
            // once, so a one-shot alarm does not repeat.
            if(intent.getStringExtra(NAME_SEQUENCE)!=null) {
                setNotifyAlarmSequence(context,
                        intent.getStringExtra(NAME_SEQUENCE),
                        intent.getIntExtra(NAME_ICON, R.drawable.notify),
                        intent.getIntExtra(NAME_INDEX, 0) + 1,
                        intent.getIntExtra(NAME_ID, 0),
                        intent.getStringExtra(NAME_TEXT));
            }
        } catch(Exception e) {}
    }

    /**
     * Schedules a one-shot reminder seconds from now, shifted by getDayTime. A value of zero or
     * less only cancels any alarm pending under this id. AlarmManager.RTC does not wake a sleeping
     * device; the alarm is delivered when the device next wakes.
     */
    static void setNotifyAlarm(Context context, int seconds, int icon, int index, int id, String text) {
        Intent intent = new Intent(context, NotifyAlarmManager.class);
        intent.putExtra(NAME_TEXT, text);
        intent.putExtra(NAME_ICON, icon);
        intent.putExtra(NAME_INDEX, index);
        intent.putExtra(NAME_ID, id);
        intent.putExtra(NAME_SEQUENCE, "");
        intent.setAction("com.galsatix.randomaction");
        // The request code id, the action and the target class together identify the alarm slot.
        // FLAG_CANCEL_CURRENT replaces any older PendingIntent, so the new extras are the ones
        // delivered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmmanager.cancel(pendingIntent);
        // The 1000L makes the product a long, so large second counts do not overflow int.
        if(seconds>0)
            alarmmanager.set(AlarmManager.RTC, getDayTime(System.currentTimeMillis()+seconds*1000L), pendingIntent);
    }

    /**
     * Schedules one step of a reminder chain, waiting the gap between this entry and the previous
     * one. For "1, 3, 7": index 0 waits 1 day, index 1 waits 3-1=2 days, index 2 waits 7-3=4 days.
     * Index 3 finds only three entries and returns without scheduling, which ends the chain.
     */
    static void setNotifyAlarmSequence(Context context, String sequence, int icon, int index, int id, String text) {
        // Whitespace around the commas is dropped, so "1, 3,7" and "1,3,7" parse the same way.
        String[] sq = sequence.split("\\s*,\\s*");
        for(int i=0; i<sq.length; i++)
            Log.i(TAG, "sequence:"+sq[i]);

        if(sq.length<index+1) return;

        Intent intent = new Intent(context, NotifyAlarmManager.class);
        intent.putExtra(NAME_TEXT, text);
        intent.putExtra(NAME_ICON, icon);
        intent.putExtra(NAME_INDEX, index);
        intent.putExtra(NAME_ID, id);
        intent.putExtra(NAME_SEQUENCE, sequence);
        intent.setAction("com.galsatix.randomaction");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The old alarm for this id is cleared before the gap is computed, so a gap of zero or
        // less leaves no alarm and stops the chain at this step.
        alarmmanager.cancel(pendingIntent);

        int prevDays=0;
        if(index>0)
            prevDays=Integer.parseInt(sq[index-1]);
        int days=Integer.parseInt(sq[index])-prevDays;
        // Unlike the one-shot path, RTC_WAKEUP wakes the device at the fire time.
        if(days>0)
            alarmmanager.set(AlarmManager.RTC_WAKEUP, getDayTime(System.currentTimeMillis()+days*24*60*60*1000L), pendingIntent);
    }

    /**
     * Keeps a time whose local hour is 10 through 22 and moves any other time 12 hours later,
     * which lands it inside that window. For example, 03:15 becomes 15:15 and 23:40 becomes 11:40
     * the next day. Hour 22 counts as inside, so 22:59 is kept.
     */
    static long getDayTime(long date) {
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        if(c.get(Calendar.HOUR_OF_DAY)>=10 && c.get(Calendar.HOUR_OF_DAY)<=22) return date;
        return date+12*60*60*1000;
    }

    /**
     * Matches the alarms set above by action, target class and request code. Extras take no part
     * in PendingIntent matching, so none are needed here.
     */
    static void cancelNotifyAlarm(Context context, int id) {
        Intent intent = new Intent(context, NotifyAlarmManager.class);
        intent.setAction("com.galsatix.randomaction");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmmanager.cancel(pendingIntent);
    }

    /**
     * Builds the notification from the alarm's extras. The app name is the title, the text extra
     * is the body and ticker, and the icon extra, or R.drawable.notify when absent, is the small
     * icon.
     */
    static void notify(Context context, Intent intent) {
        CharSequence contentTitle = context.getString(R.string.app_name);
        CharSequence contentText = intent.getStringExtra(NAME_TEXT);

        // On Android O and later a notification sent to a channel that does not exist is not
        // shown, so the channel is ensured before building.
        setChannel(context);

        Intent notificationIntent = new Intent(context, MyActivity.class);
        // SINGLE_TOP lets a MyActivity already at the top of the stack receive this intent instead
        // of starting a new instance.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra(NAME_NOTIFICATION_FLAG, true);
        notificationIntent.putExtra(NAME_ID, intent.getIntExtra(NAME_ID, 0));

        Notification notification = new NotificationCompat.Builder(context, channel_id)
                .setSmallIcon(intent.getIntExtra(NAME_ICON,R.drawable.notify))
                .setAutoCancel(true)
                .setTicker(contentText)
                .setContentText(contentText)
                .setContentIntent(PendingIntent.getActivity(context, intent.getIntExtra(NAME_ID, 0), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the alarm id replaces any still-shown notification with the same id.
        manager.notify(intent.getIntExtra(NAME_ID, 0), notification);
    }

    static void cancelAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * Returns early when the channel already exists, so the importance, lights and vibration set
     * here apply only when the channel is first created.
     */
    static void setChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager.getNotificationChannel(channel_id)!=null) return;
        NotificationChannel channel = new NotificationChannel(channel_id, channel_title, NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);
        channel.setVibrationPattern(new long[]{100,200,300,400,500,400,300,200,400});
        notificationManager.createNotificationChannel(channel);
    }
}
