/*
 * Started service that turns a requested wall-clock time into a one-shot alarm, which later
 * broadcasts the notification action with the id and Notification extras. The target is converted
 * to a delay and added to elapsed realtime, so the alarm fires after that interval even if the
 * wall clock is changed. A time already past, or an absent time extra (0), schedules nothing.
 */
package com.fennoria.BibleReader.Remote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;

public class AlarmService extends Service
{
    public static final String NOTIFICATION_CALLBACK_PATH = "notification-callback";
    public static final String NOTIFICATION = "notification";
    public static final String NOTIFICATION_TIME_MILLS = "notification-time";
    public static final String NOTIFICATION_ID = "notification-id";
    private static final int NOTIFY_REQUEST_CODE_BASE = 1012;
    private static final String NOTIFY_SERVICE_SEQ = "Notify service sequence";

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        alarmToSendNotification(intent);
        return START_NOT_STICKY;
    }

    private void alarmToSendNotification(Intent intent)
    {
        long triggerTime = intent.getLongExtra(NOTIFICATION_TIME_MILLS, 0);
        long delay = triggerTime - System.currentTimeMillis();
        if (delay > 0) {
            int id = intent.getIntExtra(NOTIFICATION_ID, 0);
            Intent notificationIntent = new Intent("com.fennoria.BibleReader.action.Notification");
            notificationIntent.putExtra(NOTIFICATION_ID, id);
            notificationIntent.putExtra(NOTIFICATION, (Parcelable) intent.getParcelableExtra(NOTIFICATION));
            // Request code id + 1012 follows the numbering NotifyBroadcastReceiver uses (id 3
            // gives 1015), and the action matches too, so both address the same PendingIntent
            // slot.
            PendingIntent pi = PendingIntent.getBroadcast(this, id + NOTIFY_REQUEST_CODE_BASE, notificationIntent, 0);

            long futureInMillis = SystemClock.elapsedRealtime() + delay;
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pi);
        }
    }

}
