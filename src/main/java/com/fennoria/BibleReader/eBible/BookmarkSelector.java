/*
 * Specializes the shared record selector for bookmarks: it sets the bookmark icon and texts, reads
 * rows from the user database's bookmark query, deletes entries by date key, and turns sorting on.
 */
package com.fennoria.BibleReader.eBible;

import android.database.Cursor;
import android.os.Bundle;

import com.fennoria.BibleReader.eBible.Select.RecordSelector;

import java.util.ArrayList;

public class BookmarkSelector extends RecordSelector 
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mImgResId = R.drawable.ed_bookmark;
		mTitle.setText(R.string.ed_bookmark_title);	
		mNoInfoTitle.setText(R.string.eb_selector_no_bookmark);
	}

	@Override
	protected Cursor queryRecords() {
		return mUserDb.queryBookmark();
	}
	
	@Override
	public int getDateDisplayFormatId() {
		return R.string.eb_bookmark_format;
	}
	
	@Override
	protected int deleteRecords(ArrayList<String> dateIndexes) {
		if(dateIndexes == null)
			return -1;
		int successCount = 0;
		for(String date : dateIndexes) {
			if(mUserDb.removeBookmark(date))
				successCount ++;
		}
		return successCount;
	}

	@Override
	public boolean isSortingAvailable() {
		return true;
	}
}
