/*
 * Tracks one install job at a time and shows it in a single ongoing notification with a custom
 * RemoteViews layout. create() builds the Notification once; setup(bundle), progress(n) and
 * install() then edit its progress bar and text in place and return that same object for the
 * caller to post again. pkgStatus and keyStatus are public fields; setup() resets both to PENDING,
 * and log(), isSuccessfull() and isFailure() read them together with mBundle to report the
 * outcome.
 */
package com.fennoria.BibleReader.Storage;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.fennoria.BibleReader.DataEngine.R;

public class NoticeDaemonOriginal {
    public Installer.InstallStatus pkgStatus;
    public Installer.InstallStatus keyStatus;

    /** Incremented for each installation job that is set up. */
    public int jobId = 0;

    protected ListBundle mBundle;
    protected Context mContext;
    /**
     * Null before create() and after clear(); setup() needs it, while progress() and install()
     * simply skip the update.
     */
    private Notification mNotification;

    public NoticeDaemonOriginal(Context context) {
        mContext = context;
    }

    public void create() {
        mNotification = createNotification();
    }

    public Notification setup(ListBundle bundle) {
        ++jobId;
        keyStatus = pkgStatus = Installer.InstallStatus.PENDING;
        mBundle = bundle;
        return setupNotification(mBundle, mNotification);
    }

    public Notification progress(int progress) {
        updateNotification(mNotification, progress);
        return mNotification;
    }

    public Notification install() {
        installNotification(mBundle, mNotification);
        return mNotification;
    }

    public void clear() {
        mNotification = null;
    }

    /**
     * @return Human readable log message for a single installation status.
     * */
    public String log() {
        String result;

        // The cases are checked in order, so a failure outranks pending and pending outranks
        // success: pkgStatus FINISHED with keyStatus KEY_FAILURE gives "(02)", both failed gives
        // "(00)", and FINISHED with a PENDING key still reads as downloading.
        if (pkgStatus == Installer.InstallStatus.FAILED && keyStatus == Installer.InstallStatus.KEY_FAILURE)
            result = String.format(getString(R.string.ed_install_package_failure) + "(00)", mBundle.name);
        else if (pkgStatus == Installer.InstallStatus.FAILED)
            result = String.format(getString(R.string.ed_install_package_failure) + "(01)", mBundle.name);
        else if (keyStatus == Installer.InstallStatus.KEY_FAILURE)
            result = String.format(getString(R.string.ed_install_package_failure) + "(02)", mBundle.name);
        else if (pkgStatus == Installer.InstallStatus.PENDING || keyStatus == Installer.InstallStatus.PENDING)
            result = String.format(getString(R.string.ed_install_package_downloading), mBundle.name);
        else {
            // Reached only when neither status is failed or pending; insufficient space is
            // reported without the bundle name, and anything else counts as success.
            if (pkgStatus == Installer.InstallStatus.INSUFFICIENT_SPACE)
                result = getString(R.string.ed_install_package_not_enough_memory);
            else
                result = String.format(getString(R.string.ed_install_package_successful), mBundle.name);
        }

        return result;
    }

    /** @return True only when both of package and key are successfully installed. */
    public boolean isSuccessfull() {
        // pkgStatus INSUFFICIENT_SPACE makes this false even when the key is installed.
        boolean result = pkgStatus== Installer.InstallStatus.FINISHED &&
                            keyStatus == Installer.InstallStatus.KEY_INSTALLED;

        return result;
    }

    /** @return True if one of package and key has failed in their installing attempt. */
    public boolean isFailure() {
        // Both statuses must have left PENDING first, so pkgStatus FAILED with keyStatus PENDING
        // gives false; INSUFFICIENT_SPACE with the key installed also gives false.
        boolean result = pkgStatus != Installer.InstallStatus.PENDING &&
                            keyStatus != Installer.InstallStatus.PENDING &&
                            (pkgStatus == Installer.InstallStatus.FAILED ||
                                keyStatus == Installer.InstallStatus.KEY_FAILURE);

        return result;
    }

    private Notification createNotification() {
        Notification notification;

        // Below API 11 there is no Notification.Builder, so the deprecated constructor sets the
        // icon, ticker title and timestamp.
        if (Build.VERSION.SDK_INT < 11) {
            notification = new Notification(android.R.drawable.stat_sys_download, getString(R.string.ed_install_title), System.currentTimeMillis());
        } else {
            Notification.Builder builder = new Notification.Builder(mContext.getApplicationContext())
                    .setContentTitle(mContext.getResources().getString(R.string.ed_install_title))
                    .setSmallIcon(android.R.drawable.stat_sys_download);
            if (android.os.Build.VERSION.SDK_INT < 16) {
                notification = builder.getNotification();
            } else {
                notification = builder.build();
            }
        }

        // The custom layout replaces the standard view; the setup, update and install helpers all
        // edit views inside it by id.
        notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.ed_install_notification_layout);
        // Ongoing keeps the user from dismissing it, and alert-once stops each progress repost
        // from sounding or vibrating again.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        return notification;
    }

    private Notification setupNotification(ListBundle bundle, Notification notification) {
        // Relies on create() having run; the contentView set there is edited in place.
        RemoteViews rview = notification.contentView;
        rview.setProgressBar(R.id.ed_install_progress_bar, 100, 0, false);
        rview.setTextViewText(R.id.ed_install_text, String.format(getString(R.string.ed_download_text_format), bundle.name));

        // Creates an explicit intent for an Activity in your app
        String mainActivityName = "com.fennoria.BibleReader.UI.DialogCreator";
        Intent mainIntent = null;
        try {
            // The activity is looked up by class name at run time, and tapping the notification
            // starts it.
            mainIntent = new Intent(mContext.getApplicationContext(), Class.forName(mainActivityName));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(mContext.getApplicationContext(), 0, mainIntent, 0);
        notification.contentIntent = resultPendingIntent;

        return notification;
    }

    private void updateNotification(Notification notification, int progress) {
        if (notification != null) {
            // Only the bar moves here; no percentage text is shown.
            notification.contentView.setProgressBar(R.id.ed_install_progress_bar, 100, progress, false);
        }
    }

    private void installNotification(ListBundle bundle, Notification notification) {
        if (notification != null) {
            notification.contentView.setTextViewText(R.id.ed_install_text, String.format(getString(R.string.ed_install_text_format), bundle.name));
            // Indeterminate mode ignores the 0 position and animates the bar while the install
            // runs.
            notification.contentView.setProgressBar(R.id.ed_install_progress_bar, 100, 0, true);
        }
    }

    /* Looks up a string resource from the context. */
    protected String getString(int strId) {
        return mContext.getResources().getString(strId);
    }
}
