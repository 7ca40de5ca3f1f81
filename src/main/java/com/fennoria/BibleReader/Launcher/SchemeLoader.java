/*
 * Forwards a deep-link URI to MainMenu and then quits. onNewIntent stores the new intent first, so
 * callMainMenu reads that intent's data. The "store" host opens the purchase module directly when
 * Sys.d.isBookStoreShown is set; otherwise MainMenu starts with the URI attached.
 */
package com.fennoria.BibleReader.Launcher;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Module.ExecuteType;
import com.fennoria.BibleReader.System.Sys;

public class SchemeLoader extends Loader {
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		super.onNewIntent(intent);
		setIntent(intent);
		
		callMainMenu();
	}
	
	@Override
	protected void callMainMenu() {
		mLayout.setVisibility(View.VISIBLE);

		
		Intent intent = new Intent(this, MainMenu.class);
		Uri data = getIntent().getData();
		intent.setData(data);
		
		String host = data == null ? "" : data.getHost();
		if ("store".equalsIgnoreCase(host) && Sys.d.isBookStoreShown) {
		
			Module.call(this, ExecuteType.PURCHASE);
			Module.runQueue(this);
			
		} else {
			
			// CLEAR_TOP reuses a running MainMenu, and the URI then arrives through its
			// onNewIntent.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			
			overridePendingTransition(0, 0);
		}
		
		quit();
	}
}
