/*
 * Checks and requests write access to external storage before storage-dependent actions. granted()
 * asks hasPermissions() first; if access is missing it either shows a dialog or starts the system
 * request with the code below, then returns false so the caller stops and can resume from its
 * permission-result callback.
 */
package com.fennoria.BibleReader.System;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class Permission {
    public static final int RESULT_GANTED = 0;
    public static final int RESULT_DENIED = -1;
    public static final int RESULT_REMINDING = -2;
    /**
     * Request code passed to requestPermissions and handed back to the activity's
     * onRequestPermissionsResult.
     */
    public static final int BIBLEREADER_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2020;

    /**
     * Yields true only when every listed permission is granted; a null context, a null array or an
     * empty array also yields true.
     */
    private static boolean hasPermissions(Context context, String...permissions) {
        if (context != null && permissions != null) {
            // 所有權限皆須已開放
            for (String per : permissions) {
                if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, per)) {
                    return false;
                }
            }
        }
        return true;
    }

    // 如未允許需求權限則顯示提示訊息或提出請求，並回傳 false 以終止後續動作。
    public static boolean granted(Activity context) {
        if (!hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // 永久拒絕的處理方式：顯示提示訊息
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setMessage("你已永久拒絕本應用程式存取存儲。如要繼續使用，請到設定中重新為本程式開放存取存儲準許。")
                        .create();
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, BIBLEREADER_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
            return false;
        }
        return true;
    }
}
