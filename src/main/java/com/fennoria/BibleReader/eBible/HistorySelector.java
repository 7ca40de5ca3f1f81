/*
 * Specializes the shared record selector for reading history: it sets the history icon and texts,
 * reads rows from the history query, and deletes entries by date key; unlike the bookmark selector
 * it does not override sorting.
 */
package com.fennoria.BibleReader.eBible;

import android.database.Cursor;
import android.os.Bundle;

import com.fennoria.BibleReader.eBible.Select.RecordSelector;

import java.util.ArrayList;

public class HistorySelector extends RecordSelector {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mImgResId = R.drawable.ed_history;
		mTitle.setText(R.string.ed_history_title);	
		mNoInfoTitle.setText(R.string.eb_selector_no_history);
	}

	@Override
	protected Cursor queryRecords() {
		return mUserDb.queryHistory();
	}

	@Override
	public int getDateDisplayFormatId() {
		return R.string.eb_history_format;
	}
	
	@Override
	protected int deleteRecords(ArrayList<String> dateIndexes) {
		if(dateIndexes == null)
			return -1;
		int successCount = 0;
		for(String date : dateIndexes) {
			if(mUserDb.removeHistory(date))
				successCount ++;
		}
		return successCount;
	}	
}
