/*
 * Keeps the reader's per-user records (reading history, verse bookmarks, highlight colours, saved
 * dictionary words and reading-plan progress) in one SQLite file, reached through one shared
 * instance. A caller must call open with a Context first; until then active finds no helper and
 * every method returns its empty default. Each public method gets the shared handle through
 * active: reads reuse whatever handle is open and leave it open, while writes close it, open a
 * writable one, run their statements and then release it. Query methods copy rows into an
 * in-memory cursor so the database cursor is closed before returning, and the nested helper
 * creates, trims and migrates the tables.
 */
package com.fennoria.BibleReader.DataEngine.UserRecord;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.fennoria.BibleReader.Common.Tools.DbTools;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.SimpleDatabase;

import java.util.ArrayList;

public class UserDatabase {
	private final String mDatabasePath;
	private final String mDatabaseName;
	/**
	 * The one handle all methods share; it may be readable or writable, and is null before first
	 * use and after release.
	 */
	private SQLiteDatabase mDb;
	private static final UserDatabase sUserDatabase = new UserDatabase();

	private static final String HISTORY_TABLE = "history";
	private static final String BOOKMARK_TABLE = "bookmark";
	private static final String HIGHLIGHT_TABLE = "highlight";
	private static final String DICTWORD_TABLE = "dictword";
	private static final String PLANREC_TABLE = "planrecord";
	private static final String PLANTEMP_TABLE = "planrecord_temp";
	
	public static final String READER_DBNAME = "reader.db";

	public static final String REC_ID = "_id";
	public static final String REC_KEY = "key";
	public static final String REC_COLOR = "color";
	public static final String REC_TIMESTAMP = "time";
	public static final String REC_DICT = "dict";
	public static final String REC_WORD = "word";
	
	public static final String PLANREC_ID = "plan_id";
	public static final String PLANREC_NTF_TIME = "notify_time";
	public static final String PLANREC_NTF_ENABLE = "notify_enable";
	public static final String PLANREC_READ_TIME = "read_time";
	public static final String PLANREC_DONE = "done";
	public static final String PLANREC_DONE_LIST = "donelist";
	public static final String PLANREC_TRANS_ID = "trans_id";

	/**
	 * Passed to the helper; a file at version 1 gains the trans_id column in onUpgrade, while the
	 * current plan table layout is enforced by a column check in onOpen rather than by this
	 * number.
	 */
	private static final int DATABASE_VERSION = 3;

	private DatabaseHelper mDatabaseHelper;

	public UserDatabase() {
		mDatabaseName = READER_DBNAME;
		mDatabasePath = PathDefs.getUserPath(true);
		mDb = null;
	}
	
	public static UserDatabase getInstance() {
		return sUserDatabase;
	}

	/**
	 * Builds the helper once; later calls return true at once and keep the first Context. A null
	 * user path returns false and leaves the helper null, so a later call tries again.
	 */
	public synchronized boolean open(Context context) {
		if (mDatabaseHelper != null)
			return true;
		if (mDatabasePath == null)
			return false;
		mDatabaseHelper = new DatabaseHelper(context);
		if (mDatabaseHelper == null)
			return false;
		// Closing right away leaves the helper holding no database; active opens one when a method
		// first needs it.
		mDatabaseHelper.close();
		return true;
	}
	
	/**
	 * Returns true when mDb is usable for the request: a read accepts any open handle, while a
	 * write always closes an existing one and opens a fresh handle from getWritableDatabase.
	 */
	private boolean active(boolean writable) {
		if (mDatabaseHelper == null)
			return false;
		try {
			if (mDb != null) {
				if (!writable)
					return true;
				else {
					mDb.close();
					mDb = null;
				}
			}
			mDb = writable ? mDatabaseHelper.getWritableDatabase() :
						mDatabaseHelper.getReadableDatabase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (mDb == null)
			return false;
		else
			return true;
	}

	/**
	 * Writers call this after each write; readers do not, so a later read reuses the handle still
	 * open.
	 */
	public synchronized void release() {
		if (mDb != null)
			mDb.close();
		mDb = null;
	}

	//Highlight
	public synchronized int hasHighlight(String verseKey) {
		int color = 0;
		if (!active(false))
			return 0;
		Cursor cursor = mDb.rawQuery("select * from " + HIGHLIGHT_TABLE +
				" where " + REC_KEY + " like ?", new String[] {verseKey});
		if (cursor == null) return 0;
		if (cursor.getCount() >= 1) {
			cursor.moveToFirst();
			int listColumn = cursor.getColumnIndexOrThrow(REC_COLOR);
			color = cursor.getInt(listColumn);
		}
		cursor.close();
		return color;
	}

	public synchronized void insertHighlight(String verseKey, int color) {
		if (active(true)) {
			// Deleting first clears every row the key matches by LIKE; insert or replace then
			// writes the single row for this exact key, which is the table's primary key.
			_removeHighlight(verseKey);
			_insertHighlight(verseKey, color);
			release();
		}
	}

	/**
	 * All keys are written in one writable session and released once; a null or empty array
	 * returns without opening the database.
	 */
	public synchronized void insertHighlight(String verseKey[], int color) {
		if (verseKey == null || verseKey.length == 0) return;
		if (active(true)) {
			for (int i = 0; i < verseKey.length; i++) {
				_removeHighlight(verseKey[i]);
				_insertHighlight(verseKey[i], color);
			}
			release();
		}
	}

	private void _insertHighlight(String verseKey, int color) {
		// Only the key is bound; the colour int is written straight into the statement text.
		mDb.execSQL("insert or replace into " + HIGHLIGHT_TABLE +
				" (" + REC_KEY + "," + REC_COLOR + ") values (?," + color + ")",
				new Object[] {verseKey});
	}

	public synchronized void removeHighlight(String verseKey) {
		if (active(true)) {
			_removeHighlight(verseKey);
			release();
		}
	}

	public synchronized void removeHighlight(String verseKey[]) {
		if (verseKey == null || verseKey.length == 0)
			return;
		if (active(true)) {
			for (int i = 0; i < verseKey.length; i++)
				_removeHighlight(verseKey[i]);
			release();
		}
	}

	private void _removeHighlight(String verseKey) {
		mDb.execSQL("delete from " + HIGHLIGHT_TABLE +
				" where " + REC_KEY + " like ?", new Object[] {verseKey});
	}
	//End Highlight

	//Bookmark
	public boolean hasBookmark() {
		// The pattern % matches any non-null key, so this is true when at least one bookmark row
		// exists.
		return hasBookmark("%");
	}
	
	public synchronized boolean hasBookmark(String verseKey) {
		if (!active(false))
			return false;
		boolean rlt = false;
		Cursor cursor = mDb.rawQuery("select * from " + BOOKMARK_TABLE +
				" where " + REC_KEY + " like ?", new String[] {verseKey});
		if (cursor == null) return false;
		if (cursor.getCount() >= 1)
			rlt = true;
		cursor.close();
		return rlt;
	}

	public synchronized void addBookmark(String verseKey) {
		if (active(true)) {
			// Removing first gives a re-added key a fresh row with a new _id and current
			// timestamp, placing it first in the newest-first order of queryBookmark.
			_removeBookmark(verseKey);
			mDb.execSQL("insert into " + BOOKMARK_TABLE +
					" (" + REC_KEY + ") values (?)", new Object[] {verseKey});
			release();
		}
	}

	public synchronized void toggleBookmark(String verseKey) {
		// hasBookmark opens a readable handle; removeBookmark or active(true) then swaps it for a
		// writable one, and the lock, reentrant for these nested synchronized calls, keeps other
		// threads from interleaving.
		if (hasBookmark(verseKey))
			removeBookmark(verseKey);
		else {
			if (active(true)) {
				mDb.execSQL("insert into " + BOOKMARK_TABLE +
						" (" + REC_KEY + ") values (?)", new Object[] {verseKey});
			}
			release();
		}
	}

	public synchronized void toggleBookmark(String verseKey[]) {
		ArrayList<String> addList = new ArrayList<String>();
		ArrayList<String> delList = new ArrayList<String>();
		// Every key is classified against the table before any write, so the adds and deletes come
		// from one snapshot and not from each other's changes.
		for (int i = 0; i < verseKey.length; i++) {
			if (hasBookmark(verseKey[i]))
				delList.add(verseKey[i]);
			else
				addList.add(verseKey[i]);
		}
		if (active(true)) {
			for (String key : delList)
				_removeBookmark(key);
			for (String key : addList)
				mDb.execSQL("insert into " + BOOKMARK_TABLE +
						" (" + REC_KEY + ") values (?)", new Object[] {key});
			release();
		}
	}

	public synchronized boolean removeBookmark(String verseKey) {
		boolean rlt = false;
		if (active(true)) {
			rlt = _removeBookmark(verseKey);
			release();
		}
		return rlt;
	}

	/**
	 * Returns false only when the delete throws SQLException; a key that matched no row still
	 * returns true. It uses mDb directly, so callers run active(true) first.
	 */
	public boolean _removeBookmark(String verseKey) {
		try {
			mDb.execSQL("delete from " + BOOKMARK_TABLE +
					" where " + REC_KEY + " like ?", new Object[] {verseKey});
		} catch (SQLException e) {
			return false;
		}
		return true;
	}

	public synchronized Cursor queryBookmark() {
		if (!active(false))
			return null;
		Cursor cursor = mDb.rawQuery("select * from " + BOOKMARK_TABLE +
				" order by " + REC_TIMESTAMP + " desc", null);
		return cloneCursor(cursor);
	}
	//End Bookmark

	//History
	public synchronized void addHistory(String verseKey) {
		if (active(true)) {
			try {
				mDb.execSQL("insert into " + HISTORY_TABLE +
						" (" + REC_KEY + ") values (?)", new Object[] {verseKey});
			} catch (SQLException e) {
			}
			release();
		}
	}

	/**
	 * Returns the _id of the first row whose key matches by LIKE, or -1 when none matches or the
	 * database cannot be opened.
	 */
	public synchronized int hasHistory(String verseKey) {
		if (!active(false)) return -1;
		int id = -1;
		Cursor cursor = mDb.rawQuery("select * from " + HISTORY_TABLE +
				" where " + REC_KEY + " like ?", new String[] {verseKey});
		if (cursor == null) return -1;
		if (cursor.getCount() >= 1) {
			cursor.moveToFirst();
			id  = cursor.getInt(cursor.getColumnIndex(REC_ID));
		}
		cursor.close();
		return id;
	}

	public synchronized boolean removeHistory(String verseKey) {
		boolean rlt = false;
		if (active(true)) {
			try {
				// Unlike the LIKE lookups elsewhere, this delete needs an exact key match.
				mDb.execSQL("delete from " + HISTORY_TABLE +
						" where " + REC_KEY + " =?", new Object[] {verseKey});
				// Set once the statement runs, even if no row matched.
				rlt = true;
			} catch (SQLException e) {
			}
			release();
		}
		return rlt;
	}

	public synchronized void removeHistory(int id) {
		if (active(true)) {
			try {
				mDb.execSQL("delete from " + HISTORY_TABLE +
						" where " + REC_ID + " =" + id);
			} catch (SQLException e) {
			}
			release();
		}
	}

	public synchronized Cursor queryHistory() {
		if (!active(false))
			return null;
		Cursor rlt = null;
		if (mDb != null) {
			Cursor cursor = mDb.rawQuery("select * from " + HISTORY_TABLE
				+ " order by " + REC_TIMESTAMP + " desc", null);
			rlt = cloneCursor(cursor);
		}
		return rlt;
	}
	//End History

	//=== Dictionary Bookmark
	public synchronized void addDictWord(String dictName, String word) {
		if (active(true)) {
			// Removing first gives a re-saved word a fresh timestamp, so it moves to the top of
			// queryDictWord.
			_removeDictWord(dictName, word);
			mDb.execSQL("insert into " + DICTWORD_TABLE +
					" (" + REC_DICT + "," + REC_WORD + ") values (?,?)",
					new Object[] {dictName, word});
			release();
		}
	}

	public synchronized void removeDictWord(String dictName, String word) {
		if (active(true)) {
			_removeDictWord(dictName, word);
			release();
		}
	}

	private void _removeDictWord(String dictName, String word) {
		// Both columns match by LIKE, and the bound values follow the placeholder order: word
		// first, then dictName.
		mDb.execSQL("delete from " + DICTWORD_TABLE +
				" where " + REC_WORD + " like ?" +
				" and " + REC_DICT + " like ?", new Object[] {word, dictName});
	}

	public synchronized Cursor queryDictWord() {
		if (!active(false)) return null;
		Cursor cursor = mDb.rawQuery("select * from " + DICTWORD_TABLE
				+ " order by " + REC_TIMESTAMP + " desc", null);
		return cloneCursor(cursor);
	}
	//=== End Dictionary Bookmark

	//Plan Record
	public synchronized void removePlanRecord(String planName) {
		if (active(true)) {
			mDb.delete(PLANREC_TABLE, PLANREC_ID+"=?", new String[] {planName});
			release();
		}
	}

	public synchronized Cursor queryPlanRecord(String planName) {
		return queryPlanRecord(planName, null);
	}

	public synchronized Cursor queryPlanRecord(String planName, String where) {
		if (!active(false)) return null;
		// The optional where text is wrapped in parentheses and joined with AND, so an OR inside
		// it still applies only to rows of this plan.
		Cursor cursor = mDb.rawQuery("select * from " + PLANREC_TABLE
				+ " where " + PLANREC_ID + " is ?"
				+ (where == null ? "" : " and (" + where + ")"),
				new String[] {planName});
		return cloneCursor(cursor);
	}

	public synchronized void updatePlanRecord(String planName, String planTrans,
			String notifyTime, boolean enable, float doneIndex, String doneVlist) {
		if (active(true)) {
			ContentValues value = new ContentValues();
			value.put(PLANREC_ID, planName);
			value.put(PLANREC_TRANS_ID, planTrans);
			// A doneIndex outside 0 to 100, such as -1, leaves the done column out of the values.
			if (doneIndex >= 0 && doneIndex <= 100)
				value.put(PLANREC_DONE, doneIndex);
			if (doneVlist != null)
				value.put(PLANREC_DONE_LIST, doneVlist);
			// enable is written only together with a non-null notifyTime, so a null notifyTime
			// leaves both notify columns unchanged on an existing row.
			if (notifyTime != null) {
				value.put(PLANREC_NTF_TIME, notifyTime);
				value.put(PLANREC_NTF_ENABLE, enable ? "Y" : "N");
			}
			// An existing row is updated, so columns left out of the values keep what they hold;
			// a new row gets null or the default for them.
			if (mDb.update(PLANREC_TABLE, value, PLANREC_ID + "=?", new String[] {planName}) == 0)
				mDb.insert(PLANREC_TABLE, null, value);
			release();
		}
	}
	//End Plan Record

	private Cursor cloneCursor(Cursor cursor) {
		// Copies every row into a MatrixCursor, then closes the source, so callers own only the
		// returned copy and the database handle can be closed later without invalidating it.
		if (cursor == null) return null;
		String[] columnNames = cursor.getColumnNames();
		MatrixCursor matrixCursor = new MatrixCursor(columnNames);
		int colCount = cursor.getColumnCount();
		Object[] colArray = new Object[colCount];
		// The source starts before its first row, so moveToNext visits every row; a bookmark row
		// (_id 5, key, time) becomes [5, key, time] with 5 an Integer and the others Strings, and
		// a plan row's done value such as 42.5 becomes a Float.
		while (cursor.moveToNext()) {
			for (int idx = 0; idx < colCount; idx++) {
				if (columnNames[idx].equals(REC_ID) ||
						columnNames[idx].equals(REC_COLOR))
					colArray[idx] = cursor.getInt(idx);
				else {
					if (columnNames[idx].equals(PLANREC_DONE))
						colArray[idx] = cursor.getFloat(idx);
					else
						colArray[idx] = cursor.getString(idx);
				}
			}
			// addRow copies the values into the matrix, which is why one colArray can be reused
			// for every row.
			matrixCursor.addRow(colArray);
		}
		cursor.close();
		return matrixCursor;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// Both branches put the file at mDatabasePath/mDatabaseName: on SDK 7 and below a
			// wrapped Context opens that full path whenever the helper asks for the bare name, and
			// above it the full path is passed as the name.
			super(Build.VERSION.SDK_INT <= 7 ? new ContextWrapper(context) {
					@Override
					public SQLiteDatabase openOrCreateDatabase(String name,
							int mode, SQLiteDatabase.CursorFactory factory) {
						return SQLiteDatabase.openDatabase(mDatabasePath +
							"/" + mDatabaseName, null, SQLiteDatabase.CREATE_IF_NECESSARY);
					}
				} :context,
				Build.VERSION.SDK_INT > 7 ? mDatabasePath + "/" + mDatabaseName : mDatabaseName,
				null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A new file gets all five tables; onOpen later recreates only history and bookmark if
			// missing.
			createHistoryTable(db);
			createBookmarkTable(db);
			createDicwordTable(db);
			createHighlightTable(db);
			createPlanrecTable(db);
		}

		/**
		 * Runs on every open, after onCreate or onUpgrade: it ensures the history and bookmark
		 * tables, trims old rows, then rebuilds the plan table when SimpleDatabase.hasValidTable
		 * returns false for it and its seven column names, swallowing any SQLException from the
		 * rebuild.
		 */
		@Override
		public void onOpen(SQLiteDatabase db) {
			if (!DbTools.existsTable(db, HISTORY_TABLE))
				createHistoryTable(db);
			if (!DbTools.existsTable(db, BOOKMARK_TABLE))
				createBookmarkTable(db);
            //Do database trim
			try { 
				// The subselect gives the timestamp of the 101st newest row, and every row at or
				// before it is deleted; with 150 rows the newest 100 remain, and with 100 or fewer
				// the subselect yields null, the comparison is never true and nothing is deleted.
				db.execSQL("delete from " + HISTORY_TABLE +
		                " where " + REC_TIMESTAMP + "<=" +
		               	"(select " + REC_TIMESTAMP + " from " + HISTORY_TABLE + " order by " +
		                 		REC_TIMESTAMP + " desc limit 1 offset 100)");
				db.execSQL("delete from " + DICTWORD_TABLE +
		                " where " + REC_TIMESTAMP + "<=" +
		               	"(select " + REC_TIMESTAMP + " from " + DICTWORD_TABLE + " order by " +
		                 		REC_TIMESTAMP + " desc limit 1 offset 100)");
			} catch (SQLException e) {}

			// do version update: v2 -> v3
			if (!SimpleDatabase.hasValidTable(db, null, PLANREC_TABLE,
					new String[] {PLANREC_ID, PLANREC_TRANS_ID, PLANREC_NTF_TIME,
            PLANREC_NTF_ENABLE, PLANREC_READ_TIME, PLANREC_DONE, PLANREC_DONE_LIST}))
				try { migratePlanTableFromV2ToV3(db); }
					catch (SQLException err) {}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only a step from version 1 is handled here; a file at version 2 passes through
			// unchanged, and its plan table is rebuilt by the column check in onOpen.
			if (oldVersion == 0) return;
			// do version update: v1 -> v2
			if (oldVersion == 1) {
				try { migratePlanTableFromV1ToV2(db); }
					catch (SQLException err) {}
			}				
		}

        private void createHistoryTable(SQLiteDatabase db) {
			try {
				// Swallowing SQLiteException lets onCreate and onOpen call these builders without
				// first checking for the table; an existing table makes create table throw and
				// nothing changes. The time default gives every row the timestamp the newest-first
				// queries sort on.
				db.execSQL("create table " + HISTORY_TABLE +
						"(" + REC_ID + " integer primary key asc" + "," +
						REC_KEY + " text" + "," +
						REC_TIMESTAMP + " datetime default current_timestamp" + ")");
			} catch (SQLiteException e) {}
        }

		private void createBookmarkTable(SQLiteDatabase db) {
			try {
				db.execSQL("create table " + BOOKMARK_TABLE +
						"(" + REC_ID + " integer primary key asc" + "," +
						REC_KEY + " text" + "," +
						REC_TIMESTAMP + " datetime default current_timestamp" + ")");
			} catch (SQLiteException e) {}
		}

		private void createDicwordTable(SQLiteDatabase db) {
			try {
				db.execSQL("create table " + DICTWORD_TABLE +
						"(" + REC_ID + " integer primary key asc" + "," +
						REC_DICT + " text" + "," +
						REC_WORD + " text" + "," +
                		REC_TIMESTAMP + " datetime default current_timestamp" + ")");
			} catch (SQLiteException e) {}
		}

		private void createHighlightTable(SQLiteDatabase db) {
			try {
				// key is the primary key, so insert or replace in _insertHighlight keeps at most
				// one row per exact key.
				db.execSQL("create table " + HIGHLIGHT_TABLE +
						"(" + REC_KEY + " text primary key" + "," +
                		REC_COLOR + " integer" + ")");
			} catch (SQLiteException e) {}
		}

		private void createPlanrecTable(SQLiteDatabase db) {
			try {
				db.execSQL("create table " + PLANREC_TABLE +
						"(" + PLANREC_ID + " text primary key" +
						", " + PLANREC_TRANS_ID + " text" +
						", " + PLANREC_NTF_TIME + " text" +
						", " + PLANREC_NTF_ENABLE + " text" +
						", " + PLANREC_READ_TIME + " datetime default current_timestamp" +
						", " + PLANREC_DONE + " real" +
						", " + PLANREC_DONE_LIST + " text" +
						")");
			} catch (SQLiteException e) {}
		}

		private void migratePlanTableFromV1ToV2(SQLiteDatabase db) throws SQLException {
			db.execSQL("alter table " + PLANREC_TABLE +
					" add column " + PLANREC_TRANS_ID + " text");
		}

		private void migratePlanTableFromV2ToV3(SQLiteDatabase db) throws SQLException {
			// The old table is renamed aside, a new one is built with the full column set, rows
			// are copied over and the old copy dropped; if the rename fails, nothing later runs
			// and the exception reaches onOpen.
			db.execSQL("alter table " + PLANREC_TABLE +
					" rename to " + PLANTEMP_TABLE + ";");
			createPlanrecTable(db);
			// Copies every old row, keeping plan_id, trans_id, read_time, done and donelist, and
			// giving each row the fixed literals '08:00' for notify_time and 'N' for
			// notify_enable.
			db.execSQL(String.format("insert into %s(%s,%s,%s,%s,%s,%s,%s)" +
					" select %s,%s,'%s','%s',%s,%s,%s from %s;",
					PLANREC_TABLE, PLANREC_ID, PLANREC_TRANS_ID, PLANREC_NTF_TIME,
					PLANREC_NTF_ENABLE, PLANREC_READ_TIME, PLANREC_DONE, PLANREC_DONE_LIST,
					PLANREC_ID, PLANREC_TRANS_ID, "08:00", "N",
					PLANREC_READ_TIME, PLANREC_DONE, PLANREC_DONE_LIST,
					PLANTEMP_TABLE));
			db.execSQL("drop table " + PLANTEMP_TABLE + ";");
		}
	}
}
