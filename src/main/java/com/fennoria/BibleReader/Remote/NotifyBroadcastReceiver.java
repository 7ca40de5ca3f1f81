/*
 * Covers both ends of plan reminders: static helpers build a Notification and set an RTC wake-up
 * alarm that will broadcast it, and onReceive posts it when that broadcast arrives. Each alarm's
 * PendingIntent uses request code id + 1012 with one fixed action, so cancelAllNotifications can
 * rebuild matching intents for ids 1 through the last one used. The Notification travels as a
 * parcelable extra, so its content is fixed when the alarm is set.
 */
package com.fennoria.BibleReader.Remote;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.DataEngine.R;

import java.util.Date;

public class NotifyBroadcastReceiver extends BroadcastReceiver
{
    public static final String NOTIFICATION_CALLBACK_PATH = "notification-callback";
    public static final String NOTIFICATION = "notification";
    public static final String NOTIFICATION_ID = "notification-id";
    private static final int NOTIFY_REQUEST_CODE_BASE = 1012;
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Cat.d2("NotifyBroadcastReceiver", "NotifyBroadcastReceiver received");
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        // Posts only for the reminder action with a positive id and a notification present; the id
        // is also the notification id, so a second post with the same id replaces the first.
        if (intent.getAction().equals("com.fennoria.BibleReader.action.Notification") && id > 0 && notification != null)
        {
            mgr.notify(id, notification);
        }
    }

    public static void scheduleNotification(Context a, int id, String msgTitle, String msgContent, String tickerText, Date time, Uri intentData) {
        Notification notification = getNotification(a, msgTitle, msgContent, tickerText, time, intentData);

        scheduleNotification(a, id, notification, time);
    }

    private static void scheduleNotification(Context a, int id, Notification notification, Date time){
        Intent notificationIntent = new Intent("com.fennoria.BibleReader.action.Notification");
        notificationIntent.putExtra(NOTIFICATION_ID, id);
        notificationIntent.putExtra(NOTIFICATION, notification);
        // FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent with this request
        // code, so rescheduling an id replaces the notification it will deliver.
        PendingIntent pi = PendingIntent.getBroadcast(a, id + NOTIFY_REQUEST_CODE_BASE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds, so the Date's getTime() is used as is and the
        // device is woken at that moment.
        long futureInMillis = time.getTime();
        Cat.d2("NotifyBroadcastReceiver", "BibleReader, set seq=" + NOTIFY_REQUEST_CODE_BASE + id + "," + "time=" + futureInMillis);
        am.set(AlarmManager.RTC_WAKEUP, futureInMillis, pi);
    }

    private static Notification getNotification(Context a, String msgTitle, String msgContent, String tickerText, Date time, Uri intentData)
    {
        PendingIntent intent = null;
        // With no URI, no content intent is set, so tapping the notification only dismisses it
        // through auto-cancel.
        if (intentData != null) {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(intentData);
            intent = PendingIntent.getActivity(a, 0, notificationIntent, 0);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(a)
                .setContentTitle(msgTitle)
                .setContentText(msgContent)
                .setTicker(tickerText)
                .setSmallIcon(R.drawable.ed_reader_icon)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(time.getTime());
        if (intent != null) builder.setContentIntent(intent);

        return builder.build();
    }

    /**
     * AlarmManager matches alarms by intent filter equality, which ignores extras, so rebuilding
     * the action with request codes 1013 through lastRequestCode + 1012 reaches each alarm the
     * last run set; a value of 0 or less cancels nothing.
     */
    public static void cancelAllNotifications(Context a, int lastRequestCode){
        Intent notificationIntent = new Intent("com.fennoria.BibleReader.action.Notification");
        PendingIntent pi;
        for (int i = 1; i <= lastRequestCode; ++i){
            pi = PendingIntent.getBroadcast(a, i + NOTIFY_REQUEST_CODE_BASE, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Cat.d2("NotifyBroadcastReceiver", "BibleReader, clear seq=" + NOTIFY_REQUEST_CODE_BASE + i);
            ((AlarmManager)a.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
        }
    }
}
