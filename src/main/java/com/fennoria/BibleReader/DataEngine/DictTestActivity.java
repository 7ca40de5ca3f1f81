/*
 * Test screen that opens the dictionary database, lists the first column of each row returned by
 * like("Zu") in a TextView, and then calls get for a single entry. Its search-result and queue
 * callbacks have empty bodies.
 */
package com.fennoria.BibleReader.DataEngine;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.DataType.JobQueue;
import com.fennoria.BibleReader.DataEngine.Book.BookSeeker;
import com.fennoria.BibleReader.DataEngine.Dictionary.DictDatabase;
import com.fennoria.BibleReader.Storage.Installer;
import com.fennoria.BibleReader.eazi.EZActivity;

import java.util.ArrayList;

public class DictTestActivity
extends EZActivity
implements BookSeeker.SearchResultReady, JobQueue<Installer.InstallStatus, Float>
{
	private TextView tv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ed_main);

		tv = (TextView) findViewById(R.id.show);
		StringBuilder sb = new StringBuilder("");
		DictDatabase db = DictDatabase.getInstance();

		db.open(this);
		Cursor mCursor = db.like("Zu");
		// Each row contributes its first column followed by a newline.
		while(mCursor.moveToNext()) {
			sb.append(mCursor.getString(0)+"\n");
		}
		mCursor.close();
		tv.setText(sb);

		// The value returned by get is not kept.
		db.get("btdc", "Zuzim");
	}
	
	@Override
	public void onNewSearchResultFound(ArrayList<BookSeeker.SearchResult> list) {

	}
	
	private final String[] dictId = {"btdc", "easton", "isbe", "packard", "robinson", "strong"};

	@Override
	public void queueNotify(int paraUnique, Installer.InstallStatus status, Float arg) {

	}
}
