/*
 * Opens the notepad and user databases through their shared instances and forwards bookmark, note
 * text and highlight lookups to them. dbReady stays true only if both open calls return true, and
 * the second open is tried even when the first fails.
 */
package com.fennoria.BibleReader.DataEngine.UserRecord;

import android.content.Context;

import com.fennoria.BibleReader.DataEngine.NotePad.NPadDatabase;

public class ReaderRecord {
	
	private boolean dbReady = true;
	private NPadDatabase mNPDb = null;
	private UserDatabase mURDb = null;

	public ReaderRecord(Context ctx) {
		mNPDb = NPadDatabase.getInstance();
		dbReady &= mNPDb.open(ctx);

		mURDb = UserDatabase.getInstance();
		dbReady &= mURDb.open(ctx);
	}

	public boolean isReady() {	return dbReady;	}
	
	public boolean hasBookmark(String iid) {
		return mURDb.hasBookmark(iid);
	}

	public boolean hasNotetext(String iid) {
		return mNPDb.hasNotetext(iid);
	}
	
	public int hasHighlight(String iid) {
		return mURDb.hasHighlight(iid);
	}
}
