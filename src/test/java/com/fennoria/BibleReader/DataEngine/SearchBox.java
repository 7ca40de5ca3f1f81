package com.fennoria.BibleReader.DataEngine;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.fennoria.BibleReader.Host;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's search box, which the host does not draw: it reads an activity's searchable
 * configuration from the manifest, asks its suggestion provider as the box does while the user
 * types, and hands a submitted query to the searchable activity.
 */
public final class SearchBox {
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	/** Submits a query, then waits until the screen's progress spinner is gone. */
	public static Activity submit(Host host, Class<? extends Activity> searchable, String query) throws InterruptedException {
		host.launch(new Intent(Intent.ACTION_SEARCH).setClass(host.app, searchable).putExtra(SearchManager.QUERY, query));
		for (int i = 0; i < 100 && host.top().findViewById(R.id.progress).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(100);
			host.settle();
		}
		return host.top();
	}

	/** The first text line of each suggestion the box lists for a query (null when the provider answers none). */
	public static List<String> suggest(Context context, Class<? extends Activity> searchable, String query) throws Exception {
		PackageManager pm = context.getPackageManager();
		ActivityInfo info = pm.getActivityInfo(new ComponentName(context, searchable), PackageManager.GET_META_DATA);
		XmlResourceParser xml = info.loadXmlMetaData(pm, "android.app.searchable");
		while (xml.getEventType() != XmlPullParser.START_TAG || !xml.getName().equals("searchable")) {
			xml.next();
		}
		String selection = xml.getAttributeValue(ANDROID, "searchSuggestSelection");
		Uri.Builder uri = new Uri.Builder().scheme("content").authority(xml.getAttributeValue(ANDROID, "searchSuggestAuthority"))
			.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
		if (selection == null) {
			uri.appendPath(query);
		}
		Cursor c = context.getContentResolver().query(uri.build(), null, selection, selection == null ? null : new String[] {query}, null);
		if (c == null) return null;
		List<String> rows = new ArrayList<>();
		while (c.moveToNext()) {
			rows.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		}
		c.close();
		return rows;
	}
}
