/*
 * Adapts the Buyer screen for free items. It shows only the download button and lists the items of
 * type "Item is free". Before installing, it compares the app's own version code with the bundle's
 * minimum. A bundle that passes is marked free, recorded as pending in ConfigDatabase, and handed
 * to Module.install.
 */
package com.fennoria.BibleReader.Purchase;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.DataEngine.UserRecord.ConfigDatabase;
import com.fennoria.BibleReader.Storage.ListBundle;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.Module;

public class FreeUser extends Buyer {
	@Override
	protected void setupCustomLayout() {
      	initDisplayComponents();
		// This list type selects which items the adapter shows.
		mListType = "Item is free";

		mAdapter.setItems(mListType);
		mAdapter.notifyDataSetChanged();
	}

	@Override
    protected void initDisplayComponents() {
    	super.initDisplayComponents();

		mPurchase.setVisibility(View.GONE); 
		mDownload.setVisibility(View.VISIBLE);
		mDelete.setVisibility(View.GONE);
    }
	
	@Override
	protected void installPackage(ListBundle bundle) {
    	// Stays -1 if the own-package lookup fails; then any bundle with minapk of 0 or more is
    	// rejected below.
    	int versionCode = -1;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionCode = info.versionCode; 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}    	
    	
    	// For example, minapk 30 with versionCode 25 shows the alert and installs nothing.
    	if(bundle.minapk > versionCode) {
    		Alert.box(this, R.string.ed_reader_name, R.string.ed_status_app_version_free_not_supported, null);
    		return;
    	}
    	
		bundle.type = "free";
		// The pending record is written before installation starts.
		ConfigDatabase.getInstance().addPending(bundle.pkg, bundle);
		
		Module.install(this, bundle.pkg);    	
	}
}
