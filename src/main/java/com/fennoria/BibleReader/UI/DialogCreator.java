/*
 * Short-lived activity that turns the data string of its launch intent into one action and then
 * closes. A null string shows a download-interrupted alert. "SET_LOCALE" opens a language picker
 * that returns its choice with setResult. Any other string is matched in finishAndCallTarget()
 * against fixed command words that open mail, the browser or a video, after a no-network alert
 * when offline. onCreate() and onNewIntent() share this dispatch, so a launch that reaches an
 * existing instance is handled the same way.
 */
package com.fennoria.BibleReader.UI;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.fennoria.BibleReader.R;
import com.fennoria.BibleReader.Common.Tools.FileTools;
import com.fennoria.BibleReader.Common.Tools.NetTools;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.LocaleSetup;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;
import com.fennoria.BibleReader.eazi.EZCompat;

public class DialogCreator extends EZActivity {
    /**
     * Shared by both buttons of the interrupted-download alert: only the positive button starts
     * the cancel, and either one closes the activity.
     */
    private DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                cancelCurrentDownload();
            }
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handlers below read strings through Sys.instance, so it is set up before
        // dispatching.
        Sys.init(this);
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        String target = intent.getDataString();
        if (target == null) {
            showDownloadInterruptedAlert();
        } else if (target.equals("SET_LOCALE")) {
            selectLocale();
        } else {
            if (NetTools.isInternetConnected(this)) {
                finishAndCallTarget(target);
            } else {
                showNoNetworkAlert(target);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void showDownloadInterruptedAlert() {
        Alert.box(this,
                R.string.ui_warning, R.string.ui_download_msg,
                onClick, onClick);
    }

    private void showNoNetworkAlert(final String target) {
        Alert.box(this,
                R.string.ed_reader_name, R.string.ui_no_nework_warning,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishAndCallTarget(target);
                    }
                });
    }
    
    private void cancelCurrentDownload() {
        try {
            // The installer service is found by class name at run time and started with an intent
            // that has no action or extras. If the class cannot be loaded, only the stack trace is
            // printed.
            Intent intent = new Intent(this, Class.forName("com.fennoria.BibleReader.Storage.InstallService"));
            EZCompat.startService(this, intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void finishAndCallTarget(String target) {
        // The checks are independent, and at most one target string can match. An unknown string
        // does nothing but close the activity.
        if (target.equals("DONATION")) {
            callDonation();
        }
        if (target.equals("FEEDBACK")) {
            callFeedback();
        }
        if (target.equals("VIDEO")) {
            callYoutube(Module.ExecuteType.VIDEO);
        }
        if (target.equals("MANUAL")) {
            callYoutube(Module.ExecuteType.MANUAL);
        }
        if (target.equals("CALL_FACEBOOK_WEBSITE")) {
            callFacebookWebsite();
        }
        if (target.equals("CALL_BUY_BOOKS_WEBSITE")) {
            callCatageory();
        }
        finish();
    }

    private void callFeedback() {
        // The mail body starts with device and app details, followed by a comment prompt for the
        // user.
        StringBuilder msg = new StringBuilder();
        msg.append("FingerPrint:\n ");
        msg.append(android.os.Build.FINGERPRINT);
        msg.append("\n\nManufacturer: ");
        msg.append(android.os.Build.MANUFACTURER);
        msg.append("\nBrand: ");
        msg.append(android.os.Build.BRAND);
        msg.append("\nModel: ");
        msg.append(android.os.Build.MODEL);
        msg.append("\nSDK version: ");
        msg.append(android.os.Build.VERSION.SDK_INT);
        msg.append("\nApp version: ");
        msg.append(String.format("%s ver.%s",
                Sys.instance.str(R.string.ed_reader_name), Sys.instance.str(R.string.ed_reader_version)));
        String path = PathDefs.getMasterPath(true);
        // A null master path means storage could not be reached, so no sizes are reported.
        if (path == null) {
            msg.append("\n\nSDCard:\n Access failure");
        } else {
            // Bytes are divided by 1048576 to get whole megabytes. 524288000 bytes free shows as
            // 500 MB. Free and used are rounded down separately, then added to give the total.
            long freeSize = FileTools.getFreeDiskSize(path) / 1048576L;
            long totalSize = freeSize + (FileTools.getUsedDiskSize(path) / 1048576L);
            msg.append("\n\nSDCard:\n ");
            msg.append(freeSize);
            msg.append("MB(free)/");
            msg.append(totalSize);
            msg.append("MB(total)");
        }
        msg.append("\n\n");

        msg.append(Sys.instance.str(R.string.ui_feedback_comment)).append("\n======================\n\n");
        // If no app can handle the mail, the exception is ignored and the activity still closes.
        try {
            Module.mail(this,
                        Sys.instance.str(R.string.ui_feedback_contact),
                        Sys.instance.str(R.string.ui_feedback_subject),
                        msg.toString());
        } catch (ActivityNotFoundException ex) {
        }
    }

    private void callDonation() {
        String url = "http://www.publisher.example/hk/donation/index.php?item=18";
        try {
            Module.browse(this, url);
        } catch (ActivityNotFoundException ex) {
        }
    }
    
    private void callCatageory() {
        String url = "https://www.publisher.example/hk/bookstore.php";
        try {
            Module.browse(this, url);
        } catch (ActivityNotFoundException ex) {
        }
    }
    
    private void callFacebookWebsite() {
        String url = "http://www.facebook.com/pages/publisher-page/100000000000000";
        try {
            Module.browse(this, url);
        } catch (ActivityNotFoundException ex) {
        }
    }
    
    private void callYoutube(Module.ExecuteType type) {
        // Any other type is ignored.
        if (type == Module.ExecuteType.VIDEO || type == Module.ExecuteType.MANUAL) {
            try {
                Module.youtube(this, type);
            } catch (ActivityNotFoundException ex) {
            }
        }
    }

    private void selectLocale() {
        final Intent resultIntent = new Intent();
        final LocaleSetup setup = new LocaleSetup(this);
        // Handles both list items and the cancel button. For an item, which is its index; for
        // cancel, which is BUTTON_NEGATIVE.
        DialogInterface.OnClickListener on = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button dismisses the dialog by itself. Item clicks
                // don't, so they are dismissed here.
                if (which != DialogInterface.BUTTON_NEGATIVE)
                    dialog.dismiss();
                // An index other than the current choice applies that locale and stores it under
                // NEW_LOCALE. The result code is always LocaleSetup.REQUEST_CODE.
                if (which != setup.getChecked()) {
                    LocaleSetup.setupLocale(DialogCreator.this, which, true);
                    resultIntent.putExtra(LocaleSetup.NEW_LOCALE, which);
                }
                setResult(LocaleSetup.REQUEST_CODE, resultIntent);
                finish();
            }
        };
        // Called before getItems() and getChecked() are read by the builder.
        setup.bulidContent();
        new AlertDialog.Builder(this)
        .setIcon(R.drawable.ed_reader_icon)
                .setTitle(R.string.ui_select_language)
                .setSingleChoiceItems(setup.getItems(), setup.getChecked(), on)
                .setNegativeButton(R.string.ed_dialog_cancel, on)
                .setCancelable(false)
                .show();
    }
}
