// Stand-in for the in-app billing helper and the billing service behind it, which is not served.
// It answers unpaid: setup succeeds, the inventory is empty and a purchase flow ends without a
// purchase. Only test code may mark products paid (PAID_SKUS_FOR_TEST).
package app.norvonia.core.inapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    private static final String TAG = "IabHelper";

    /**
     * TEST ONLY: product ids the stand-in service reports as bought. No main code touches it, so
     * the app always runs unpaid; a test in this package adds ids to take the paid path.
     */
    static final Set<String> PAID_SKUS_FOR_TEST = new LinkedHashSet<String>();

    // Callbacks arrive on the main thread, after the call returns, as from the real service.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** No service signs anything here, so the public key is not needed. */
    public IabHelper(Context ctx, String base64PublicKey) {}

    public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

    private void logDebug(String msg) { if (mDebugLog) Log.d(TAG, msg); }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup (stand-in).");
        mHandler.post(new Runnable() { public void run() {
            listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
        } });
    }

    /** No purchase screen is ever started, so no activity result belongs to the helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    /** Drops the callbacks still pending for this helper. */
    public void dispose() {
        logDebug("Disposing.");
        mHandler.removeCallbacksAndMessages(null);
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, final String extraData) {
        logDebug("Launching buy intent for " + sku);
        mHandler.post(new Runnable() { public void run() {
            if (PAID_SKUS_FOR_TEST.contains(sku))
                listener.onIabPurchaseFinished(new IabResult(0, "Success"), newPurchase(sku, extraData));
            else
                // The flow ends as when the buyer leaves the purchase screen: no purchase.
                listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
        } });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() { public void run() {
            final boolean owned = PAID_SKUS_FOR_TEST.remove(purchase.getSku());
            listener.onConsumeFinished(purchase, owned ? new IabResult(0, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(8, "Item not owned: " + purchase.getSku()));
        } });
    }

    public Inventory queryInventory(String itemType, boolean querySkuDetails, List<String> moreSkus) throws IabException {
        final Inventory INV = new Inventory();
        for (String sku : PAID_SKUS_FOR_TEST) INV.addPurchase(newPurchase(sku, ""));
        logDebug("Inventory holds " + INV.getAllOwnedSkus().size() + " purchases.");
        return INV;
    }

    public void queryInventoryAsync(final String itemType, final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() { public void run() {
            IabResult result = new IabResult(0, "Inventory refresh successful.");
            Inventory inv = null;
            try { inv = queryInventory(itemType, querySkuDetails, moreSkus); } catch (IabException ex) { result = ex.getResult(); }
            listener.onQueryInventoryFinished(result, inv);
        } });
    }

    private static Purchase newPurchase(String sku, String payload) { return new Purchase(sku, "GPA.TEST-" + sku, 0, payload); }
}
