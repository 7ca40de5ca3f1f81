package com.fennoria.BibleReader.Purchase;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.Host;
import com.fennoria.BibleReader.Launcher.Loader;
import com.fennoria.BibleReader.Storage.ListBundle;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import static org.robolectric.Shadows.shadowOf;

/** Steps the store, install and purchase tests share, done on the store's screens as a user does them. */
public final class StoreSteps {
	/** Starts the app and opens the store from the menu (entry 8). */
	public static Activity store(Host host) {
		host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Loader.class));
		return host.menu(8);
	}

	/**
	 * Opens the store's tab labelled so. Robolectric's TabHost keeps a tab's intent and starts
	 * nothing, so the host runs it as the tap would.
	 */
	public static Activity tab(Host host, int label) {
		TabHost tabs = (TabHost) host.top().findViewById(android.R.id.tabhost);
		TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabs)).getSpecByTag(host.app.getString(label));
		return host.launch(((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent());
	}

	/** Taps the row of the package named, then the detail page's button. */
	public static void pick(Host host, String name, int button) {
		ListView rows = (ListView) host.top().findViewById(R.id.ed_buyer_list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			ListBundle item = (ListBundle) rows.getAdapter().getItem(i);
			if (item != null && item.name.equals(name)) {
				shadowOf(rows).performItemClick(i);
				host.tap(host.top().findViewById(button));
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
