// Stand-in for the in-app billing helper's inventory (the billing service is not served).
package app.norvonia.core.inapp.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases owned by the user, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    Inventory() {}

    /** A copy, so the caller may erase purchases while going through it. */
    public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchaseMap.keySet()); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public void erasePurchase(String sku) { mPurchaseMap.remove(sku); }
    public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
