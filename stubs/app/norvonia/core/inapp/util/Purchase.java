// Stand-in for the in-app billing helper's purchase record (the billing service is not served).
package app.norvonia.core.inapp.util;

/**
 * One purchase of a product as the billing service reports it.
 */
public class Purchase {
    private final String mSku;
    private final String mOrderId;
    private final int mPurchaseState;
    private final String mDeveloperPayload;

    Purchase(String sku, String orderId, int purchaseState, String developerPayload) {
        mSku = sku;
        mOrderId = orderId;
        mPurchaseState = purchaseState;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() { return mSku; }
    public String getOrderId() { return mOrderId; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
