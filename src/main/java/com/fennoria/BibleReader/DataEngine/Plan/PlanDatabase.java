/*
 * Keeps one shared SQLite connection, opened by a helper with no file name, and attaches one plan
 * file at a time so that the unqualified plan and info tables resolve to that file. Call open
 * before attach. attach reads the plan's names and content type from its info table, and the query
 * methods then read plan rows keyed by date, decoding content as text or blob. detach drops the
 * plan and close releases the connection.
 */
package com.fennoria.BibleReader.DataEngine.Plan;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennoria.BibleReader.System.PathDefs;

import java.util.HashMap;
import java.util.Map;

public class PlanDatabase {
	private static final int DATABASE_VERSION = 1;
	public static final String DEFAULT_PLAN = "default_plan";
	public static final String PLAN_TABLE = "plan";
	public static final String PLAN_DATE = "_date";
	public static final String PLAN_CONTENT = "content";
	public static final String INFO_TABLE = "info";
	public static final String INFO_TYPE = "type";
	public static final String INFO_VALUE = "value";
	public static final String INFO_TYPE_FOR_ID = "id";
	public static final String INFO_TYPE_FOR_FULLNAME = "Full name";
	public static final String INFO_TYPE_FOR_SHORTNAME = "Short name";
	public static final String INFO_TYPE_FOR_CONTENT_TYPE = "Content type";
	public static final String INFO_TYPE_FOR_PACKAGENAME = "Package name";

	/**
	 * Set from the attached plan's info table by attach; close clears currentPlan and
	 * currentPackageName but not currentPlanType, fullname or shortname.
	 */
	public String currentPlan = null;
	public String currentPlanType = null;
	public String currentPackageName = null;
	public String fullname = null;
	public String shortname = null;
	private String contentType = null;

	private SQLiteDatabase mDb = null;
	private DatabaseHelper mDatabaseHelper;

	private static final PlanDatabase sPlanDatabase = new PlanDatabase();

	public static PlanDatabase getInstance() {
		return sPlanDatabase;
	}

	/**
	 * With a null name SQLiteOpenHelper opens an in-memory database, and onCreate adds no tables,
	 * so every table the queries reach comes from the attached plan.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, null, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	};

	/**
	 * Returns false while a helper already exists, so a second call keeps the first connection
	 * until close; an SQLException while opening leaves mDb null and also gives false.
	 */
	public boolean open(Context context) {
		if (mDatabaseHelper != null)
			return false;
		mDatabaseHelper = new DatabaseHelper(context);
		if (mDatabaseHelper == null)
			return false;
		mDatabaseHelper.close();
		try {
			mDb = mDatabaseHelper.getReadableDatabase();
		} catch (SQLException e) {
		}
		if (mDb == null)
			return false;
		return true;
	}

	/**
	 * The key is matched with LIKE, so % and _ act as wildcards, and only the first match is read;
	 * no match gives null. Text content is turned into bytes with the platform default charset.
	 */
	public byte[] queryPlanContent(String key) {
		Cursor c = queryPlan(key);
		if (c == null)
			return null;
		if (c.getCount() < 1) {
			c.close();
			return null;
		}
		c.moveToFirst();
		int index = c.getColumnIndex(PLAN_CONTENT);
		byte[] content;
		if (isTextContent())
			content = c.getString(index).getBytes();
		else
			content = c.getBlob(index);
		c.close();
		return content;
	}

	/**
	 * Date keys starting with $$ are left out of the count.
	 */
	public int totalOfPlanCheckable() {
		Cursor c = mDb.rawQuery("select " + PLAN_CONTENT + " from "
				+ PLAN_TABLE + " where " + PLAN_DATE + " not like '$$%'", null);
		if (c == null)
			return 0;
		int length = c.getCount();
		c.close();
		return length;
	}

	/**
	 * Rows come back in insertion order through _rowid_; an empty table gives null, not an empty
	 * array.
	 */
	public String[] queryAllKeysInPlan() {
		Cursor c = mDb.rawQuery("select " + PLAN_DATE + " from " + PLAN_TABLE
				+ " order by _rowid_ asc", null);
		if (c == null)
			return null;
		String[] keys = null;
		int length = c.getCount();
		if (length > 0) {
			keys = new String[length];
			int i = 0;
			c.moveToFirst();
			do {
				keys[i++] = c.getString(0);
			} while (c.moveToNext());
		}
		c.close();
		return keys;
	}

	public Cursor queryPlan(String key) {
		Cursor c = mDb.rawQuery("select " + PLAN_CONTENT + " from "
				+ PLAN_TABLE + " where " + PLAN_DATE + " like ?",
				new String[] { key });
		return c;
	}

	/**
	 * A second call skips closing because mDb is then null; clearing mDatabaseHelper lets a later
	 * open build a new connection.
	 */
	public void close() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
			mDatabaseHelper.close();
		}
		mDatabaseHelper = null;
		currentPlan = null;
		contentType = null;
		currentPackageName = null;
	}

	/**
	 * A repeated date keeps the last row read, the HashMap keeps no order, and a null cursor still
	 * gives an empty map.
	 */
	public Map<String, byte[]> queryPlanAndDate(String condition) {
		Cursor c;
		Map<String, byte[]> store = new HashMap<String, byte[]>();
		String query = "select " + PLAN_DATE + "," + PLAN_CONTENT + " from "
				+ PLAN_TABLE + " where " + PLAN_DATE + " like ?";
		c = mDb.rawQuery(query, new String[] { String.valueOf(condition) });
		if (c == null)
			return store;
		while (c.moveToNext()) {
			int index = c.getColumnIndex(PLAN_CONTENT);
			byte[] content;
			if (isTextContent())
				content = c.getString(index).getBytes();
			else
				content = c.getBlob(index);
			store.put(c.getString(c.getColumnIndex(PLAN_DATE)), content);
		}
		c.close();
		return store;
	}

	/**
	 * Compared case-insensitively, so the "Text" written by PlanGenerator counts; a missing value
	 * means blob content.
	 */
	public boolean isTextContent() {
		if (contentType != null && contentType.equalsIgnoreCase("text"))
			return true;
		return false;
	}

	/**
	 * Returns the first info value whose type matches by LIKE, or null when none matches.
	 */
	protected String getInfo(String type) throws SQLException {
		Cursor c = mDb.query(INFO_TABLE, new String[] { INFO_VALUE }, INFO_TYPE
				+ " like ?", new String[] { String.valueOf(type) }, null, null, null);
		if (c == null)
			return null;
		if (c.getCount() < 1) {
			c.close();
			return null;
		}
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	/**
	 * The lowercased id is both the file name under the type's plans folder and the schema name of
	 * the attachment. Any plan already attached is detached first. Plans of any type other than
	 * user must supply a full name, a short name and a package name, or they are detached and
	 * false is returned.
	 */
	public boolean attach(String type, String planId) {
		planId = planId.toLowerCase();
		if (currentPlan != null)
			detach(currentPlan);
		currentPlan = planId;
		currentPlanType = type;
		try {
			String fileDirPath = PathDefs.getPlansPath(type, false);
			if (fileDirPath == null) {
				currentPlan = null;
				fullname = null;
				shortname = null;
				contentType = null;
				currentPackageName = null;
				return false;
			}
			mDb.execSQL("attach database '" + fileDirPath + "/" + currentPlan
					+ ".plan' as " + currentPlan + ";");
			fullname = getInfo(INFO_TYPE_FOR_FULLNAME);
			shortname = getInfo(INFO_TYPE_FOR_SHORTNAME);
			contentType = getInfo(INFO_TYPE_FOR_CONTENT_TYPE);
			currentPackageName = getInfo(INFO_TYPE_FOR_PACKAGENAME);
			if (!type.equals("user"))
				if (fullname == null || shortname == null
						|| currentPackageName == null) {
					detach(currentPlan);
					return false;
				}
		} catch (SQLException e) {
			e.printStackTrace();
			detach(currentPlan);
			currentPlan = null;
			return false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			detach(currentPlan);
			currentPlan = null;
			return false;
		}
		return true;
	}

	/**
	 * SQLite errors and the error from a closed connection are swallowed, and currentPlan is
	 * cleared either way.
	 */
	public void detach(String id) {
		try {
			mDb.execSQL("detach database " + id + ";");
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalStateException ie) {
		}
		currentPlan = null;
	}
}
