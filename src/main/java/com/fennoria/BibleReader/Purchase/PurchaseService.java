/*
 * Runs billing-related requests that arrive as started-service intents. The intent's data string
 * picks the request, and extras carry package names, status codes, versions or package lists.
 * onCreate opens the shared config database once. Each onStartCommand then re-reads the purchase
 * manager and dispatches to a handler, doing nothing when either the intent or the manager is
 * null. The handlers reconcile the manager's purchases with local records: they save order
 * numbers, reset keys of packages no longer purchased, restore purchases, and install modules that
 * are validly purchased or have a pending trial.
 */
package com.fennoria.BibleReader.Purchase;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Storage.ActiveList;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class PurchaseService extends Service {
    public static final String ACTION = "Action";
    /**
     * ITEM, LIST, STATUS and VERSION name intent extras; the other strings are request names that
     * onStartCommand compares with the intent's data string, not with its action.
     */
    public static final String ITEM = "Single package";
    public static final String LIST = "Package list";
    public static final String UPDATE_PURCHASED_STATUS = "Update purchased status";
    public static final String INSTALL_FINISHED = "Install done";

    public static final String REFRESH_PURCHASED_KEYS = "Refresh purchased item keys";
    public static final String REQUEST_ORDER_ITEM = "Ordering item";
    public static final String REQUEST_REFRESH_KEY = "Refreshing key";
    public static final String RESTORE_PURCHASED_ITEMS = "Restore purchased items";
    public static final String UPDATE_PURCHASED_LIST = "Update purchased item list";
    public static final String REINSTALL_REQUEST = "Request to resume to install";
    public static final String STATUS = "Status code";
    public static final String VERSION = "package version";

    /**
     * Held weakly so the static field does not keep a finished activity from being
     * garbage-collected.
     */
    private static WeakReference<Activity> actRef;
    private PurchaseManager pm;
    private ConfigDatabase mConfig;

    public static final boolean debugingService = false;
    public static LinkedList<String> debugQueue;

    public PurchaseService() { super(); }

    public static void setActivityForResult(Activity act) { actRef = new WeakReference<Activity>(act);}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        PathDefs.setContext(this);
        mConfig = ConfigDatabase.getInstance();
        // Opened once for the service's life; the status, reinstall and key-refresh handlers all
        // query or modify mConfig.
        mConfig.open(this);
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-read on every start, so a purchaser created after onCreate is still picked up; when
        // it is null the request is dropped.
        pm = Sys.d.purchaser;
        if (intent != null && pm != null) {
            String req = intent.getDataString();
            if (req != null) {
                if (req.equals(UPDATE_PURCHASED_STATUS)) {
                    String pkgname = intent.getStringExtra(ITEM);
                    if (pkgname != null) {
                        // A missing status becomes -1, which reaches the default branch of
                        // purchaseStatusUpdate and so does nothing.
                        int status = intent.getIntExtra(STATUS, -1);
                        purchaseStatusUpdate(pkgname, status);
                    }
                } else if (req.equals(INSTALL_FINISHED)) {
                    String pkgname = intent.getStringExtra(ITEM);
                    long version = intent.getLongExtra(VERSION, 0);
                    // Guarded by the collection's own monitor; the name is added even when null,
                    // whereas the version below is stored only for a non-null name with version >
                    // 0 (an absent extra gives 0).
                    synchronized (Sys.d.freshInstalledPackages) {
                        Sys.d.freshInstalledPackages.add(pkgname);
                    }
                    if (pkgname != null && version > 0) {
                        Sys.d.pkgsVersion.put(pkgname, version);
                    }
                    ActiveList al = ActiveList.getInstance();
                    al.updatePurchasedPackages();
                } else if (req.equals(REFRESH_PURCHASED_KEYS)) {
                    refreshPurchasedKeys();
                } else if (req.equals(UPDATE_PURCHASED_LIST)) {
                    updatePurchasedList();
                } else if (req.equals(RESTORE_PURCHASED_ITEMS)) {
                    // Restore is skipped entirely when billing is not supported.
                    if (Sys.d.billingSupported) pm.restore();
                } else if (req.equals(REQUEST_REFRESH_KEY)) {
                } else if (req.equals(REINSTALL_REQUEST)) {
                    // A package is installed only when the manager reports exactly "Purchased
                    // Valid"; any other status drops its pending entry from the config database
                    // instead.
                    String[] pkgList = intent.getStringArrayExtra(LIST);
                    for (String pkg : pkgList) {
                        if (pm.status(pkg).equals("Purchased Valid")) {
                            Module.install(this, pkg);
                        } else {
                            mConfig.removePending(pkg);
                        }
                    }
                }
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return Service.START_NOT_STICKY;
    }
    /**
     * Fetches purchases synchronously and maps each package to its first order number, or "n/a"
     * when the manager returns null or an empty list, e.g. {A: first order of A, B: "n/a"}; the
     * completion flag is set only after the save call returns.
     */
    private void updatePurchasedList() {
        ArrayList<String> purchased = pm.refreshSync();
        HashMap<String, String> orders = new HashMap<>();
        for (String pkg : purchased) {
            ArrayList<String> orderStrs = pm.orderNumbers(pkg);
            String order = orderStrs == null || orderStrs.size() == 0 ? "n/a" : orderStrs.get(0);
            orders.put(pkg, order);
        }
        Sys.d.savePurchasedPackages(orders);
        Sys.d.billingRecordUpdateCompleted = true;
    }

    /**
     * Example: available [A, B], purchased [A, C] gives A a key check (reset only if it reads
     * "NULL"), resets B's key, and ignores C. Because matched names are removed from unprocessed,
     * a name listed twice in availablePkgs has its key reset on the second pass.
     */
    private void refreshPurchasedKeys() {
        ArrayList<String> availablePkgs = mConfig.queryAvailablePackages();
        ArrayList<String> unprocessed = pm.refreshSync();

        for (String pkg : availablePkgs) {
            if (unprocessed.contains(pkg)) {
                unprocessed.remove(pkg);
                String key = mConfig.querySecretKey(this, pkg);
                if (key.equals("NULL")) {
                    mConfig.resetSecretKey(pkg);
                }
            }
            else mConfig.resetSecretKey(pkg);
        }

        if (availablePkgs.isEmpty() && pm.count() > 0) { // nothing recorded locally: restore purchases
            pm.restoreSync();
        }
    }

    /**
     * Statuses 0 and 2 refresh the active list and install the package if a pending trial is
     * recorded (queryPendingTrial not -1); every other value, including -1, does nothing.
     */
    private void purchaseStatusUpdate(String pkgname, int status) {
        switch (status) {
            case 0:
            case 2:
                ActiveList al = ActiveList.getInstance();
                if (al != null) al.updatePurchasedPackages();
                if (mConfig.queryPendingTrial(pkgname) != -1) {
                    Module.install(this, pkgname);
                }
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            default:
                break;
        }
    }
}
