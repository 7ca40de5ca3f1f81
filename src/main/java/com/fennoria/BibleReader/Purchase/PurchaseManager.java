/*
 * Extends the library purchase manager so that downloads recorded locally (product id to order
 * number) count as purchases alongside those reported by the store. The store result from refresh
 * or refreshSync is cached in mPurchasedRecords. removeDuplicates then drops local records that
 * the store already lists. status, quantity and orderNumbers check the store first and fall back
 * to local records, while count adds both.
 */
package com.fennoria.BibleReader.Purchase;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PurchaseManager extends app.norvonia.core.inapp.PurchaseManager {
	private Map<String, String> mDownloadRecords = new HashMap<String, String>();
	private ArrayList<String> mPurchasedRecords = null;

	public PurchaseManager(Context context, String appid, String base64EncodedPublicKey) {
		super(context, appid, base64EncodedPublicKey);
	}

	public PurchaseManager(Context context, String appid, String base64EncodedPublicKey, PurchaseFeedback feedback) {
		super(context, appid, base64EncodedPublicKey, feedback);
	}

	public void addRecord(String productId, String order) {
		// Products already in the last store result are skipped. Before any refresh, every
		// non-null id is recorded.
		if(productId != null && 
			(mPurchasedRecords == null || !mPurchasedRecords.contains(productId))) {
			mDownloadRecords.put(productId, order);
		}
	}

	public void removeRecord(String record) {
		if(record != null) mDownloadRecords.remove(record);
	}

	public void removeDownloads() {
		mDownloadRecords.clear();
	}
	
	private void removeDuplicates() {
		if(mPurchasedRecords == null) return;
		
		// Iterates over a copy of the keys so entries can be removed from the map during the loop.
		ArrayList<String> records = new ArrayList<String>(mDownloadRecords.keySet());
		for(String record:records) {
			if(mPurchasedRecords.contains(record)) mDownloadRecords.remove(record);
		}
	}
	
	@Override
	public ArrayList<String> orderNumbers(String productId) {
		ArrayList<String> result = super.orderNumbers(productId);
		// Store order numbers win. Otherwise the result is a one-element list with the local
		// order, or null if there is none.
		if(result != null && result.size() > 0) return result;

		String order = mDownloadRecords.get(productId);
		if(order != null) {
			result = new ArrayList<String>();
			result.add(order);
			return result;
		}

		return null;
	}
	
	@Override
	public String status(String sku) {
		String status = super.status(sku);
		// A local record turns any other store status into "Purchased Valid".
		if(!status.equals("Purchased Valid") && mDownloadRecords.get(sku) != null) status = "Purchased Valid";
		return status;
	}
	
	@Override
	public int quantity(String sku) {
		int quantity = super.quantity(sku);
		if(quantity > 0) return quantity;

		// A locally recorded download counts as quantity 1 when the store reports none.
		if(mDownloadRecords.containsKey(sku)) return 1;
		return 0;
	}	

	@Override
	public int count() {
		return super.count() + mDownloadRecords.size();
	}
		
	public synchronized ArrayList<String> refreshSyncFromGooglePlay() {
		mPurchasedRecords = super.refreshSync();
		removeDuplicates();

		return mPurchasedRecords;
	}
	
	// Returns the locally recorded downloads together with the purchased records.
	@Override
	public synchronized ArrayList<String> refreshSync() {
		// Local ids come first, then store ids; local ids the store already lists were removed by
		// removeDuplicates.
		refreshSyncFromGooglePlay();

		ArrayList<String> result = new ArrayList<String>(mDownloadRecords.keySet());
		if(mPurchasedRecords != null) result.addAll(mPurchasedRecords);		
		return result;
	}
	
	@Override
	public synchronized ArrayList<String> refresh() {
		// Same merge as refreshSync, but using the superclass refresh instead of refreshSync.
		mPurchasedRecords = super.refresh();
		removeDuplicates();
						
		ArrayList<String> result = new ArrayList<String>(mDownloadRecords.keySet());
		if(mPurchasedRecords != null) result.addAll(mPurchasedRecords);		
		return result;
	}
}
