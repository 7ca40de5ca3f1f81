/*
 * Drives an install-job notification through a NotificationCompat builder on API 14 and up, and
 * falls back to the superclass's RemoteViews notification below that. Callers run create() first,
 * then setup(bundle) for each job, progress(n) as data arrives, and install() when installing
 * begins; each of these returns a freshly built Notification for posting. The builder persists
 * between these calls in mBuilder. jobId, both install statuses and mBundle are superclass state
 * that log() and the status checks also read. clear() drops both the superclass notification and
 * the builder.
 */
package com.fennoria.BibleReader.Storage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.fennoria.BibleReader.DataEngine.R;

public class NoticeDaemon extends NoticeDaemonOriginal {
    /**
     * Null until create() runs on API 14 or above, and null again after clear(); setup()
     * dereferences it, so create() must come first.
     */
    NotificationCompat.Builder mBuilder;
    private final int MIN_SDK_USE = 14;
    /**
     * Read once per instance; every SDK branch in this class compares against it.
     */
    private final int SYS_CURRENT_SDK = android.os.Build.VERSION.SDK_INT;

    public NoticeDaemon(Context context) {
        super(context);
    }

    @Override
    public void create() {
        if (SYS_CURRENT_SDK < MIN_SDK_USE) {
            super.create();
        } else {
            mBuilder = createNotification();
        }
    }

    @Override
    public void clear() {
        super.clear();
        mBuilder = null;
    }

    @Override
    public Notification setup(ListBundle bundle) {
        if (SYS_CURRENT_SDK < MIN_SDK_USE) {
            return super.setup(bundle);
        } else {
            // Repeats the superclass setup() bookkeeping, because calling that method would also
            // edit its RemoteViews notification, which this path never creates.
            ++jobId;
            keyStatus = pkgStatus = Installer.InstallStatus.PENDING;
            mBundle = bundle;
            setupNotification(mBundle);
            return build();
        }
    }

    @Override
    public Notification progress(int progress) {
        if (SYS_CURRENT_SDK < MIN_SDK_USE) {
            return super.progress(progress);
        } else {
            // For progress 42 this sets the label to "42%" and fills the bar to 42 of 100.
            updateNotification(progress);
            return build();
        }
    }

    @Override
    public Notification install() {
        if (SYS_CURRENT_SDK < MIN_SDK_USE) {
            return super.install();
        } else {
            installNotification(mBundle);
            return build();
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String id, String name) {
        // Low importance posts without sound, and private visibility hides the content on a secure
        // lock screen.
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);
        return id;
    }

    private NotificationCompat.Builder createNotification() {
        final String CHANNEL_ID;
        // Channels exist only from Android O on; on earlier versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_NAME = "BibleReader";
            CHANNEL_ID = createNotificationChannel("install service", CHANNEL_NAME);
        } else {
            CHANNEL_ID = "";
        }

        return new NotificationCompat.Builder(mContext.getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(mContext.getResources().getString(R.string.ed_install_title))
                        .setSmallIcon(android.R.drawable.stat_sys_download);
    }

    private void setupNotification(ListBundle bundle) {
        // Starts a determinate bar at 0 of 100, matching the "0%" label, which updateNotification
        // later advances.
        mBuilder.setProgress(100, 0, false);
        mBuilder.setContentInfo("0%");
        mBuilder.setContentText( String.format(getString(R.string.ed_download_text_format), bundle.name));

        // Creates an explicit intent for an Activity in your app
        String mainActivityName = "com.fennoria.BibleReader.UI.DialogCreator";
        Intent mainIntent = null;
        try {
             mainIntent = new Intent(mContext.getApplicationContext(), Class.forName(mainActivityName));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(mContext.getApplicationContext(), 0, mainIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
    }

    private void updateNotification(int progress) {
        if (mBuilder != null) {
            mBuilder.setContentInfo(String.format("%d%%", progress));
            mBuilder.setProgress(100, progress, false);
        }
    }

    private void installNotification(ListBundle bundle) {
        if (mBuilder != null) {
            mBuilder.setContentInfo("");
            mBuilder.setContentText(String.format(getString(R.string.ed_install_text_format), bundle.name));
            // Indeterminate mode: the bar animates without a position, and the percentage label
            // above is emptied.
            mBuilder.setProgress(0, 0, true);
        }
    }

    private Notification build() {
        // Each call snapshots the builder's current state into a Notification, so the caller must
        // post the returned object for a change to show.
        if (SYS_CURRENT_SDK < 16) {
            return mBuilder.getNotification();
        } else {
            return mBuilder.build();
        }
    }
}
