/*
 * A single shared object that opens an in-memory SQLite database and attaches each enabled
 * dictionary's index file as a schema named by its lowercase id. The query methods join every
 * attached dictionary's own statement with union and sort by lower(key). get() searches one
 * dictionary, attaching it for that call if it is not attached already and then undoing that.
 * mAttachedDicts mirrors what is attached, and open() must run first because it creates mDb.
 */
package com.fennoria.BibleReader.DataEngine.Dictionary;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.System.DictInfo;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

public class DictDatabase {

	public static final String DICTIONARY = "dict";
	public static final String INDEX_TABLE = "keywords";
	public static final String INDEX_KEY_PREFIX = "key";
	public static final String INDEX_PART = "part";
	public static final String INDEX_OFFSET = "offset";
	public static final String INDEX_COUNT = "count";
	public static final String INDEX_OTHER_KEYS = "others";

	private static final String INFO_TABLE = "info";
	private static final String INFO_TYPE = "type";
	private static final String INFO_VALUE = "value";

	private static final int DATABASE_VERSION = 1;

	private static final String LISTING_LIMIT = "";

	public static final int MAX_DICTS_PER_QUERY = 10;

	private SQLiteDatabase mDb = null;
	private Cursor mCursor;

	private static final DictDatabase sDictDatabase = new DictDatabase();

	/**
	 * Keyed by lowercase id; being a TreeMap, firstKey() is the alphabetically smallest id, which
	 * is the one evicted by forceAttachedDict and detached first by refreshDatabase.
	 */
	private TreeMap<String, DictInfo> mAttachedDicts = new TreeMap<String, DictInfo>();
	/**
	 * Dictionary detached to make room for a one-call attachment; releaseForcedAttachment attaches
	 * it again.
	 */
	private DictInfo mRetainedDict = null;
	/**
	 * Dictionary attached only for the current get() call.
	 */
	private DictInfo mOneshotDict = null;

	/**
	 * Raised by each suggest() call; a call whose ticket is no longer current when its query
	 * returns drops its cursor.
	 */
	private int mSuggestTicket = 0;

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// A null name gives an in-memory database, so onCreate and onUpgrade have nothing to
			// build; all data comes from ATTACH.
			super(context, null, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// skip
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// skip
		}

	}

	private DatabaseHelper mDatabaseHelper;

	static public DictDatabase getInstance() {
		return sDictDatabase;
	}

	public boolean open(Context context) {
		// A second open() keeps the existing database and rebuilds the attachments instead.
		if (mDatabaseHelper != null) {
			refreshDatabase();
			return true;
		}

		mDatabaseHelper = new DatabaseHelper(context);
		if (mDatabaseHelper == null) {
			return false;
		}
		mDatabaseHelper.close();
		mDb = mDatabaseHelper.getReadableDatabase();
		if (mDb == null) {
			return false;
		}
		ArrayList<DictInfo> resources = Sys.d.dictResources;
		for (DictInfo info : resources) {
			if (info.enable) {
				attach(info);
			}
		}
		return true;
	}

	/**
	 * Detaches any borrowed slot first, then the disabled dictionaries, then attaches the enabled
	 * ones; attach() returns at once for ids already attached.
	 */
	public void updateDictionaryEnableStatus() {
		ArrayList<DictInfo> resources = Sys.d.dictResources;
		if (mRetainedDict != null) {
			detach(mRetainedDict.id);
			mRetainedDict = null;
			mOneshotDict = null;
		}
		for (DictInfo info : resources) {
			if (!info.enable) {
				detach(info.id.toLowerCase());
			}
		}
		for (DictInfo info : resources) {
			if (info.enable) {
				attach(info);
			}
		}
	}

	public boolean hasTableOfContents() {
		// The lookup runs through exact(), so it covers only the attached dictionaries.
		Cursor cursor = exact("目錄");
		boolean found = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return found;
	}

	public boolean hasDictionary(String dict_id) {
		return mAttachedDicts.containsKey(dict_id.toLowerCase());
	}

	/**
	 * These three lookups compare ids case-sensitively against the resource list, unlike
	 * hasDictionary, which lowercases.
	 */
	public String getPackagenameofDictionary(String dictId) {
		ArrayList<DictInfo> dicts = Sys.d.dictResources;
		for (DictInfo info : dicts) {
			if (info.id.equals(dictId)) {
				return info.pkgname;
			}
		}
		return null;
	}
	
	public String getFullnameofDictionary(String dictId) {
		ArrayList<DictInfo> dicts = Sys.d.dictResources;
		for (DictInfo info : dicts) {
			if (info.id.equals(dictId)) {
				return info.fullname;
			}
		}
		return null;
	}

	public String getShortnameofDictionary(String dictId) {
		ArrayList<DictInfo> dicts = Sys.d.dictResources;
		for (DictInfo info : dicts) {
			if (info.id.equals(dictId)) {
				return info.shortname;
			}
		}
		return null;
	}

	/**
	 * Exact key search in one dictionary; the rows are copied into memory before the temporary
	 * attachment is undone, so the returned cursor no longer reads from that schema.
	 */
	public Cursor get(String sDict, String sKey) {
		String statement = null;
		// Doubling quotes keeps them inside the SQL literal, e.g. Paul's becomes 'Paul''s'.
		String term = sKey.replace("'", "''");
		
		DictInfo temp = forceAttachedDict(sDict);
		if (temp != null) {
			statement = temp.getQueryStatement("like '" + term + "'");
			Cursor cursor = null;
			if (statement != null) {
				cursor = cloneCursor(mDb.rawQuery(statement, null));
			}
			releaseForcedAttachment();
			return cursor;
		}
		return null;
	}
	
	/**
	 * Prefix search: "gra" matches every key starting with gra in all attached dictionaries.
	 */
	public Cursor like(String sKey) {
		String term = sKey.replace("'", "''");
		String statement = this.getQueryStatement("like '" + term + "%'");
		
		if (statement != null){
			return mDb.rawQuery(statement, null);
		}
		return null;
	}

	public Cursor suggest(String term) {
		String statement = null;
		term = term.replace("'", "''");

		// Substring search; the rewrite adds count(*) and turns the final sort into grouping by
		// lower(key), so a key in three dictionaries comes back as one row with count 3.
		statement = this.getQueryStatement("like '%" + term + "%'");
		if (statement != null) {
			statement = statement.replace("select * ", "select *,count(*) ")
					.replace("order by", "group by");
		}
		
		// Takes the ticket before the query; if another suggest() starts meanwhile, this result is
		// closed and null is returned.
		int ticket = ++mSuggestTicket;
		long timestamp = System.currentTimeMillis();
		Cursor cursor = (statement == null) ? null : mDb.rawQuery(statement, null);
		Cat.d1("DictDatabase", "query time="+(System.currentTimeMillis()-timestamp));
		if (ticket != mSuggestTicket) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		return cursor;  
	}
	
	public Cursor exact(String term) {
		String statement = null;
		term = term.replace("'", "''");
		statement = this.getQueryStatement("like '" + term + "'");
		if (statement != null) {
			return mDb.rawQuery(statement, null);
		}
		return null;
	}
	
	/**
	 * With dictionaries A and B this yields "select * from(A-statement union B-statement) order by
	 * lower(key)"; union also drops identical rows. Returns null when nothing is attached.
	 */
	private String getQueryStatement(String condition) {
		if (mAttachedDicts.isEmpty()) {
			return null;
		}
		
		String statement = "";
		Collection<DictInfo> v = mAttachedDicts.values();
		Iterator<DictInfo> iter = v.iterator();
		while (iter.hasNext()){
			DictInfo info = iter.next();
			statement += (statement.length() == 0) ? "" : " union ";
			statement += info.getQueryStatement(condition);
		}
		
		statement = "select * from(" + statement + ") order by lower(key)";
		statement = statement.replaceAll("\\s+", " "); // may drop multiple
														// spaces
		statement = statement.trim(); // drop beginning/ending space chars
		return statement;
	}

	/**
	 * Closes the cursor left by getInfo, then the database and helper; open() is needed again
	 * afterwards.
	 */
	public void close() {
		if (mCursor != null) {
			mCursor.close();
		}
		mDb.close();
		mDb = null;
		mDatabaseHelper.close();
		mDatabaseHelper = null;
	}

	/**
	 * Reads the value column from <id>.info where type matches key, returning only the first row,
	 * or null when none match.
	 */
	protected String getInfo(String dict_id, String key) throws SQLException {
		String data_table = dict_id + '.' + INFO_TABLE;
		String[] projection = { INFO_VALUE };
		mCursor = mDb.query(data_table, projection, INFO_TYPE + " like ?",
				new String[] { key }, null, null, null);
		if (mCursor == null) {
			return null;
		} else if (mCursor.getCount() < 1) {
			mCursor.close();
			return null;
		}
		mCursor.moveToFirst();
		String result = mCursor.getString(0);
		mCursor.close();
		return result;
	}

	public void refreshDatabase() {
		ArrayList<DictInfo> tempInfos = Sys.d.dictResources;
		if (mRetainedDict != null) {
			detach(mRetainedDict.id);
			mRetainedDict = null;
			mOneshotDict = null;
		}
		// The size is taken first because every detach removes an entry; each pass detaches
		// whatever key is smallest then. clear() empties the map even if a detach did not remove
		// its entry.
		int num = mAttachedDicts.size();
		for (int i = 0; i < num; ++i) {
			detach(mAttachedDicts.firstKey());
		}
		mAttachedDicts.clear();
		for (DictInfo info : tempInfos) {
			if (info.enable) {
				attach(info);
			}
		}
	}

	/**
	 * Same as SQLite's default limit of ten attached databases.
	 */
	private final static int MAX_DICT_COUNT = 10;

	/**
	 * Returns true at once if the id is already tracked. The file opened is <dictionary
	 * dir>/<id>.index, and its schema name is the lowercase id. A dictionary with no keys, and
	 * SQL, number-format and state errors return false.
	 */
	public boolean attach(DictInfo info) {
		String id = info.id.toLowerCase();
		if (mAttachedDicts.containsKey(id)) {
			return true;
		}
		try {
			String filePath = PathDefs.getDictionaryPath(id, false);
			if (filePath == null) {
				return false;
			}
			// Keyless dictionaries are never attached, so no query includes them.
			if (info.numOfKeys <= 0) {
				return false;
			}
			mDb.execSQL("attach database '" + filePath + "/" + id
					+ ".index' as " + id + ";");

			mAttachedDicts.put(id, info);
		} catch (SQLException e) {
			e.printStackTrace();
			detach(id);
			return false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			detach(id);
			return false;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			detach(id);
			return false;
		}
		return true;
	}

	public void detach(String id) {
		// The map entry is removed before DETACH runs, so a failed DETACH is logged but the id is
		// no longer tracked.
		if (mDb != null && mAttachedDicts.remove(id) != null) {
			try {
				mDb.execSQL("detach database " + id);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reverses forceAttachedDict: drops the one-call dictionary and restores the evicted one.
	 */
	private void releaseForcedAttachment() {
		if (mOneshotDict != null) {
			detach(mOneshotDict.id.toLowerCase());
		}
		if (mRetainedDict != null) {
			attach(mRetainedDict);
		}
		mOneshotDict = mRetainedDict = null;
	}

	/**
	 * part, offset and count are copied as longs and all other columns as strings; src is closed,
	 * and a null src gives null.
	 */
	private Cursor cloneCursor(Cursor src) {
		if (src == null) {
			return null;
		}
		String[] names = src.getColumnNames();
		MatrixCursor cursor = new MatrixCursor(names);
		int count = src.getColumnCount();
		Object[] columnValues = new Object[count];
		while (src.moveToNext()) {
			for (int i = 0; i < count; ++i) {
				if (names[i].equals(INDEX_PART) || names[i].equals(INDEX_OFFSET) || names[i].equals(INDEX_COUNT)){
					columnValues[i] = src.getLong(i);
				} else {
					columnValues[i] = src.getString(i);
				}
			}
			cursor.addRow(columnValues);
		}
		src.close();
		return cursor;
	}

	// return the dictionary even if it's not enabled by user
	private DictInfo forceAttachedDict(String dict_id) {
		DictInfo info = null;

		// Already attached dictionaries are used as they are, with nothing to release later.
		DictInfo attached = mAttachedDicts.get(dict_id.toLowerCase());
		if (attached != null) {
			return attached;
		}

		ArrayList<DictInfo> tempInfos = Sys.d.dictResources;
		// Matches ids case-sensitively; if several resources match, the last one wins.
		for (DictInfo temp : tempInfos) {
			if (temp.id.equals(dict_id)) {
				info = temp;
			}
		}
		if (info == null) {
			return null;
		}

		// At ten attachments the smallest id is detached and remembered so the new one fits.
		if (mAttachedDicts.size() >= MAX_DICT_COUNT) {
			String key = mAttachedDicts.firstKey();
			mRetainedDict = mAttachedDicts.get(key);
			detach(key);
		}

		if (attach(info)) {
			mOneshotDict = info;
		} else {
			// On failure the evicted dictionary is attached again and null is returned, so get()
			// returns null.
			if (mRetainedDict != null) {
				attach(mRetainedDict);
			}
			info = mRetainedDict = null;
		}
		return info;
	}

}
