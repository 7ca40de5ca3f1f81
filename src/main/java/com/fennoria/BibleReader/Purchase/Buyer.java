/*
 * Store screen for packages on sale, built on BaseBuyer. It lists the SALES items, opens a
 * package's detail page on tap, and swaps a back button and a renew button as the mode changes. A
 * purchase first checks the package's minimum app version and billing support, records the package
 * as pending in ConfigDatabase, then starts the purchase through Module. onResume installs a
 * PurchaseFeedback on the shared purchaser that stores billing support and forwards status
 * updates.
 */
package com.fennoria.BibleReader.Purchase;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;

import app.norvonia.core.inapp.PurchaseManager.PurchaseFeedback;
import app.norvonia.core.inapp.util.IabResult;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Storage.ListBundle;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Sys;

import java.util.ArrayList;

public class Buyer extends BaseBuyer {
	protected int mMode = LIST_MODE;

	@Override
	protected void setupCustomLayout() {
		initDisplayComponents();
		// The invoice number is not shown on this screen.
		mInvoice.setVisibility(View.GONE);

		mListType = Buyer.SALES;

		mAdapter.setItems(mListType);
		mAdapter.notifyDataSetChanged();
	}

	protected void initDisplayComponents() {
		mImgKey3.setVisibility(View.GONE);

		mImgKey1.setImageResource(R.drawable.edb_back_button);
		mImgKey1.setOnClickListener(this);
		mImgKey4.setImageResource(R.drawable.edb_renew_button);
		mImgKey4.setOnClickListener(this);

		mPurchase.setVisibility(View.VISIBLE);
		mDownload.setVisibility(View.GONE);
		mDelete.setVisibility(View.GONE);

		setupDisplayMode(LIST_MODE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ArrayList<ListBundle> items = mAdapter.getShownItems();

		// A position at or past the shown count, such as 10 with 10 items, asks for more data
		// instead of opening a page.
		if (position < items.size()) {
			mSelectedPackage = items.get(position);

			setupDisplayMode(TEXT_MODE);
		} else {
			if (mAlist.isLoading == false) {
				refresh();
			}
		}
	}

	@Override
	public void onUpdateFound(int percentage) {

	}

	@Override
	public void onClick(View v) {
		// These checks are independent, but a view matches at most one of the buttons.
		if (v.equals(mImgKey4)) {
			refresh();
		}

		if (v.equals(mImgKey1)) {
			setupDisplayMode(LIST_MODE);
		}

		if (v.equals(mPurchase) || v.equals(mDownload)) {
			installPackage(mSelectedPackage);
			setupDisplayMode(LIST_MODE);
		}
	}

	protected void installPackage(final ListBundle bundle) {

		// If the lookup fails appVer stays -1, so any package with minapk of 0 or more is refused.
		int appVer = -1;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVer = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// For example, minapk 120 with versionCode 118 shows the not-supported message and stops.
		if (bundle.minapk > appVer) {
			Alert.box(this, R.string.ed_reader_name, R.string.ed_status_app_version_buyer_not_supported, null);
			return;
		}

		if (Sys.d.billingSupported) {
			Alert.box(this, R.string.ed_reader_name, R.string.ed_status_billing_warning, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The package is recorded as pending, keyed by its pkg, before the purchase
					// flow starts; this runs only when the dialog button is pressed.
					ConfigDatabase.getInstance().addPending(bundle.pkg, bundle);
					Module.callPurchase(Buyer.this, "Ordering item", bundle.pkg);
				}
			});
		} else {
			Alert.box(this, R.string.ed_alert, R.string.ed_status_billing_not_supported, null, null);
		}
	}

	@Override
	protected void setupDisplayMode(int mode) {
		super.setupDisplayMode(mode);

		if (mode == TEXT_MODE) {
			mImgKey1.setVisibility(View.VISIBLE);
			mImgKey4.setVisibility(View.GONE);
		} else {
			mImgKey1.setVisibility(View.GONE);
			mImgKey4.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The purchaser handles the result first; super runs only when it reports the result as
		// not its own.
		if (!Sys.d.purchaser.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Sys.d.purchaser != null) {
			// A new feedback replaces the old one on each resume, so callbacks reach the activity
			// now in front.
			Sys.d.purchaser.feedback = new PurchaseFeedback() {
				@Override
				public void onBillingSupportChecked(boolean res) {
					Sys.d.billingSupported = res;
				}

				@Override
				public void onUpdateStatus(String status, int progress) {
					Module.updatePurchase(Buyer.this, status, progress);
				}

				@Override
				public boolean isConsumingProduct(String productId) {
					// Returns false for every product id.
					return false;
				}

				@Override
				public void onErrorFound(String msg, IabResult result) {}

				@Override
				public void onRestoredInventory() {}
			};
		}
	}
}
