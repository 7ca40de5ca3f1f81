/*
 * Keeps the app's configuration in one SQLite file through a single shared instance: a setting
 * table of type/value text pairs, a secrets table mapping a package id to an encrypted key blob,
 * and a pending table holding a retry counter and a serialized ListBundle per package id. open
 * must run first; before it and after close, active finds no helper, and most accessors return
 * their empty, null or failure value. Each accessor asks active for a readable or writable handle,
 * and writers call inactive afterwards so the handle is closed once a write ends. Secret keys are
 * compressed and encrypted with the SecretBox master key on write and reversed on read, and an
 * empty blob marks a reset key.
 */
package com.fennoria.BibleReader.DataEngine.UserRecord;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.fennoria.BibleReader.Common.Tools.DbTools;
import com.fennoria.BibleReader.Common.Tools.SecretBox;
import com.fennoria.BibleReader.Common.Tools.SerializationTools;
import com.fennoria.BibleReader.Common.Tools.XZipConnector;
import com.fennoria.BibleReader.Storage.ListBundle;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ConfigDatabase {
	/**
	 * Column names shared by the create statements in DatabaseHelper and the queries below;
	 * renaming one changes the stored schema.
	 */
	public static final String SECRET_KEY = "key";
	public static final String SECRET_PKG_ID = "pkg_id";
	public static final String SETTING_TYPE = "type";
	public static final String SETTING_VALUE = "value";
	public static final String SETTING_VALUE_TRUE = "true";
	public static final String SETTING_VALUE_FALSE = "false";

	// Setting definition
	public static final String SETTING_TYPE_AUDIO_CURRENT = "Current audio";
	/**
	 * These strings are stored as primary keys of the setting table, so changing one orphans any
	 * value already saved under the old text.
	 */
	public static final String SETTING_TYPE_READER_PARALLEL_MODE = "Reader parallel mode";

	public static final String SETTING_TYPE_READER_BAPTIST_ENABLED = "Baptist enabled";
	public static final String SETTING_TYPE_READER_STRONGS_HIDDEN = "Hidden strongs";
	public static final String SETTING_TYPE_READER_PRONUNCIATION_HIDDEN = "Hidden pronunciation";
	public static final String SETTING_TYPE_READER_RUBY_HIDDEN = "Hidden ruby";
	public static final String SETTING_TYPE_READER_NOTES_HIDDEN = "Hidden notes";
	public static final String SETTING_TYPE_READER_SYNC_TYPE = "Reader sync type";
	
	public static final String SETTING_TYPE_READER_SCALE = "Reader scale";
	public static final String SETTING_TYPE_READER_VIBRATION = "Enable vibration";
	public static final String SETTING_TYPE_READER_NIGHT_MODE = "Night mode";
	public static final String SETTING_TYPE_READER_PORTRAIT_W = "Portrait height";
	public static final String SETTING_TYPE_READER_PORTRAIT_H = "Portrait width";
	public static final String SETTING_TYPE_READER_LANDSCAPE_W = "Landscape height";
	public static final String SETTING_TYPE_READER_LANDSCAPE_H = "Landscape width";
	public static final String SETTING_TYPE_READER_FASTGO_LOCK = "Lock fast go";
	public static final String SETTING_TYPE_DISABLE_DICT = "Disabled dicts";
	public static final String SETTING_TYPE_ACTIVE_SNOTES = "Active studynotes";
	public static final String SETTING_TYPE_PLAN_ZOOM_FACTOR = "Zoom factor at Plan";
	public static final String SETTING_TYPE_EDIT_ZOOM_FACTOR = "Zoom factor at Editor";
	public static final String SETTING_TYPE_DICT_ZOOM_FACTOR = "Zoom factor at Dictionary";
	public static final String SETTING_TYPE_PROMOTIONS_VERSION = "Promotions version";
	public static final String SETTING_TYPE_PROMOTIONS_ARRAY = "Promotions array";

	public static final String SETTING_TYPE_DEVICE_SIGNATURE = "Device signature";

	public static final String SETTING_NO_AUDIO = "disable audio";
	
	/**
	 * Sentinel strings exchanged with callers of querySecretKey and insertSecretKey: NULL stands
	 * for no row, RESET for a row whose key blob is empty.
	 */
	public static final String SECRET_NULL = "NULL";
	public static final String SECRET_RESET = "RESET";
	
	private static final String SECRET_TABLE = "secrets";
	private static final String SETTING_TABLE = "setting";

	private static final String PENDING_TABLE = "pending";
	private static final String PENDING_PKG_ID = "pkg_id";
	private static final String PENDING_TRIAL = "trial";
	private static final String PENDING_BUNDLE = "bundle";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and the new
	 * version on the next open.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final ConfigDatabase sConfigDatabase = new ConfigDatabase();
	
	private final String mDatabaseName = "configure.db";
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Current handle; active reopens it for writing and inactive closes it, so it is null after
	 * each write.
	 */
	private SQLiteDatabase mDb = null;
	
	public static ConfigDatabase getInstance() {
		return sConfigDatabase;
	}
	
	/**
	 * Open the configuration database
	 * @param ctx the context within which to work
	 * @return false if the database helper cannot be created
	 */
	public boolean open(Context ctx) {
		// A second call while the helper exists returns true without reopening, so the context
		// from the first call is the one kept.
		if (mDatabaseHelper != null)
			return true;
		
		mDatabaseHelper = new DatabaseHelper(ctx);
		if (mDatabaseHelper == null)
			return false;
		
		mDatabaseHelper.close();
		// getWritableDatabase creates or upgrades the file now, through onCreate or onUpgrade,
		// instead of on the first query.
		mDb = mDatabaseHelper.getWritableDatabase();
		
		return true;
	}

	/**
	 * Returns true when mDb can serve the request. A cached handle is reused for reads, but for a
	 * write it is closed and reopened writable, so a handle left over from a read is not used to
	 * write. An SQLException is only logged, leaving mDb null and the result false.
	 */
	private boolean active(boolean write) {
		if (mDatabaseHelper == null)
			return false;
		
		try {
			if (mDb != null) {
				if (!write)
					return true;
				
				// reopen for writing
				mDb.close();
				mDb = null;
			}
			
			mDb = (write) ? mDatabaseHelper.getWritableDatabase() : mDatabaseHelper.getReadableDatabase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return (mDb != null);
	}

	/**
	 * Closes the handle so the next active call opens a fresh one; does nothing when it is already
	 * null.
	 */
	private void inactive() {
		if (mDb != null)
			mDb.close();
		mDb = null;
	}

	/**
	 * Close the configuration database
	 */
	public void close() {
		// The handle is closed before its helper, and the helper is set to null so a later open
		// builds a new one.
		inactive();
		
		if (mDatabaseHelper != null)
			mDatabaseHelper.close();
		mDatabaseHelper = null;
	}
	
	// ========================================================================
	public synchronized void insertSetting(String settingType, String settingValue) {
		if (!active(true))
			return;
		
		if (settingValue == null) {
			mDb.execSQL("delete from " + SETTING_TABLE + " where "
					+ SETTING_TYPE + " =?", new Object[] { settingType });
		} else {
			mDb.execSQL("insert or replace into " + SETTING_TABLE + "("
					+ SETTING_TYPE + "," + SETTING_VALUE + ") values(?,?)",
					new Object[] { settingType, settingValue });
		}
		inactive();
	}
	
	/**
	 * Returns the stored text, or null when the type has no row or the database cannot be opened.
	 * String.valueOf turns a null type into the text "null" before the lookup.
	 */
	public synchronized String querySetting(String settingType) {
		String rString = null;
		
		if (!active(false))
			return rString;
		
		Cursor cx = mDb.rawQuery("select " + SETTING_VALUE + " from " + SETTING_TABLE + " where "
				+ SETTING_TYPE + "=?", new String[] { String.valueOf(settingType) });
		
		if (cx != null) {
			if (cx.getCount() > 0) {
				cx.moveToFirst();
				rString = cx.getString(0);
			}
			cx.close();
		}
		
		return rString;
	}
	
	/**
	 * Lists package ids whose key blob is non-empty, skipping reset entries;
	 * queryAvailablePackages below includes those as well.
	 */
	public synchronized ArrayList<String> queryValidPackages() {
		ArrayList<String> arPkgId = new ArrayList<String>();

		if (!active(false))
			return arPkgId;
		
		Cursor cx = mDb.rawQuery("select " + SECRET_PKG_ID + "," + SECRET_KEY + " from " + SECRET_TABLE, null);
		if (cx == null)
			return arPkgId;
		
		if (cx.getCount() < 1) {
			cx.close();
			return arPkgId;
		}
		
		while (cx.moveToNext()) {
			if (cx.getBlob(1).length > 0)			// an empty key means it was reset
				arPkgId.add(cx.getString(0));

		}
		cx.close();

		return arPkgId;
	}

	/**
	 * Every package id in the secrets table, reset or not; an empty list also covers a database
	 * that cannot be opened.
	 */
	public synchronized ArrayList<String> queryAvailablePackages() {
		ArrayList<String> arPkgId = new ArrayList<String>();

		if (!active(false))
			return arPkgId;

		Cursor cx = mDb.rawQuery("select " + SECRET_PKG_ID + " from "
			+ SECRET_TABLE, null);
		if (cx == null)
			return arPkgId;
		
		if (cx.getCount() < 1) {
			cx.close();
			return arPkgId;
		}
		
		while (cx.moveToNext())
			arPkgId.add(cx.getString(0));
		
		cx.close();
		
		return arPkgId;
	}
	
	/**
	 * Deleting the row makes querySecretKeyStatus report NULL, unlike resetSecretKey, which keeps
	 * the row with an empty blob.
	 */
	public synchronized void removeSecretKey(String pkgId) {
		if (!active(true))
			return;
		
		mDb.execSQL("delete from " + SECRET_TABLE + " where "
				+ SECRET_PKG_ID + " =?", new Object[] { pkgId });
		
		inactive();
	}
	
	// null if there is no entry, empty if the key was reset
	private synchronized byte[] querySecretBytes(String pkgId) {
		if (!active(false))
			return null;
		
		byte[] key = null;
		Cursor cx = mDb.rawQuery("select " + SECRET_KEY + " from "
				 + SECRET_TABLE + " where pkg_id=?", new String[] { String.valueOf(pkgId) });
		
		if (cx == null)
			return key;
		
		if (cx.getCount() > 0) {		// single record only
			cx.moveToFirst();
			key = cx.getBlob(0);
		}
		cx.close();
		
		return key;
	}
	
	/**
	 * EXIST is a non-empty key blob, RESET a row with an empty blob, NULL no row or a database
	 * that cannot be opened.
	 */
	public enum KeyStatus {
		EXIST, RESET, NULL
	};

	public KeyStatus querySecretKeyStatus(String pkgId) {
		KeyStatus ks;
		byte[] key = querySecretBytes(pkgId);
		
		if (key == null)
			ks = KeyStatus.NULL;
		else if (key.length == 0)
			ks = KeyStatus.RESET;
		else
			ks = KeyStatus.EXIST;
		
		return ks;
	}
	
	/**
	 * For a missing row or a reset key the sentinel is returned without touching the master key.
	 * Otherwise the blob is decrypted and unzipped with the SecretBox master key and decoded as
	 * UTF-8; a NullPointerException in that step also yields SECRET_NULL.
	 */
	public String querySecretKey(Context ctx, String pkgId) {
		byte[] key = querySecretBytes(pkgId);
		
		if (key == null)
			return SECRET_NULL;
		
		if (key.length == 0)
			return SECRET_RESET;
		
		try {
			return new String(XZipConnector.getBytesWithUnZipDecryption(key, SecretBox.getMasterKey(ctx)), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return SECRET_NULL;
		} catch (NullPointerException e) {
			return SECRET_NULL;
		}
	}
	
	/**
	 * The sentinel strings are checked first, so SECRET_RESET stores an empty blob and SECRET_NULL
	 * deletes the row, both reporting true. Any other key is turned into bytes, zipped and
	 * encrypted, and replace inserts or overwrites the row for pkgId; false means the write handle
	 * could not be opened or replace failed.
	 */
	public synchronized boolean insertSecretKey(Context ctx, String pkgId, String pkgKey) {
		if (pkgKey.equals(SECRET_RESET)) {
			resetSecretKey(pkgId);
			return true;
		}
		
		if (pkgKey.equals(SECRET_NULL)) {
			removeSecretKey(pkgId);
			return true;
		}

		if (!active(true))
			return false;
		
		ContentValues cv = new ContentValues();
		cv.put(SECRET_PKG_ID, pkgId);
		cv.put(SECRET_KEY,
			(pkgKey == null) ? new byte[0] :
							 XZipConnector.getBytesWithZippedEncryption(pkgKey.getBytes(), SecretBox.getMasterKey(ctx)));
		boolean rets = (mDb.replace(SECRET_TABLE, null, cv) != -1);

		inactive();
		
		return rets;
	}

	/**
	 * Keeps the package row but empties its key, which queryValidPackages excludes and
	 * querySecretKeyStatus reports as RESET; the replace result is not checked.
	 */
	public synchronized void resetSecretKey(String pkgId) {
		if (!active(true))
			return;
		
		ContentValues cv = new ContentValues();
		cv.put(SECRET_PKG_ID, pkgId);
		cv.put(SECRET_KEY, new byte[0]);

		mDb.replace(SECRET_TABLE, null, cv);
		
		inactive();
	}

	/**
	 * Serializes the bundle and stores it with trial 0; replace overwrites any earlier pending row
	 * for the same package, so adding it again resets its counter.
	 */
	public synchronized boolean addPending(String pkgId, ListBundle listBundle) {
		boolean rets = false;
		
		if (!active(true))
			return false;

		byte[] blob = SerializationTools.serialize(listBundle);
		
		ContentValues cv = new ContentValues();
		cv.put(PENDING_PKG_ID, pkgId);
		cv.put(PENDING_TRIAL, 0);
		cv.put(PENDING_BUNDLE, blob);
		
		if (mDb.replace(PENDING_TABLE, null, cv) != -1)
			rets = true;
		
		inactive();
		
		return rets;
	}
	
	/**
	 * Returns null when there is no row, the database cannot be opened, or SerializationTools
	 * returns null for the blob; the cast expects the column to hold what addPending serialized.
	 */
	public synchronized ListBundle queryPendingListBundle(String pkgId) {
		if (!active(false))
			return null;
		
		byte[] blob = null;
		Cursor cx = mDb.rawQuery("select " + PENDING_BUNDLE + " from "
				+ PENDING_TABLE + " where pkg_id=?", new String[] { String.valueOf(pkgId) });

		if (cx != null) {
			cx.moveToFirst();
			if (cx.getCount() > 0) {
				blob = cx.getBlob(0);
			}
			cx.close();
		}
		
		if (blob == null)
			return null;
		
		Object obj = SerializationTools.deserialize(blob);
		return (obj == null) ? null : (ListBundle) obj;
	}

	/**
	 * -1 means no pending row or no database, which increasePending turns into a failed update.
	 */
	public synchronized int queryPendingTrial(String pkgId) {
		if (!active(false))
			return -1;
		
		int trial = -1;
		Cursor cx = mDb.rawQuery("select " + PENDING_TRIAL + " from "
				+ PENDING_TABLE + " where pkg_id=?", new String[] { String.valueOf(pkgId) });

		if (cx != null) {
			cx.moveToFirst();
			if (cx.getCount() > 0) {
				trial = cx.getInt(0);
			}
			cx.close();
		}
		
		return trial;
	}
	
	/**
	 * Reads the counter through queryPendingTrial, which reuses the writable handle active just
	 * opened, then stores counter + 1. Example: after addPending the trial is 0, so the first call
	 * stores and returns 1. With no row the read gives -1, the update of 0 matches nothing, and -1
	 * is returned.
	 */
	public synchronized int increasePending(String pkgId) {
		if (!active(true))
			return -1;
		
		int trial = queryPendingTrial(pkgId) + 1;
		
		ContentValues cv = new ContentValues();
		cv.put(PENDING_TRIAL, (Integer)trial);
	    String where = PENDING_PKG_ID + "=?";
		String[] whereArgs = new String[] { pkgId };

	    if (mDb.update(PENDING_TABLE, cv, where, whereArgs) < 1)
	    	trial = -1;

		inactive();
		
		return trial;
	}

	/**
	 * Deleting the row drops both counter and bundle, so queryPendingTrial returns -1 afterwards.
	 */
	public synchronized void removePending(String pkgId) {
		if (!active(true))
			return;
		
		mDb.execSQL("delete from " + PENDING_TABLE + " where "
				+ PENDING_PKG_ID + " =?", new Object[] { pkgId });
		
		inactive();
	}

	/**
	 * Package ids that have a pending row; empty when the table is empty or the database cannot be
	 * opened.
	 */
	public synchronized ArrayList<String> queryPendingPakages() {
		ArrayList<String> arPkgId = new ArrayList<String>();

		if (!active(false))
			return arPkgId;
		
		Cursor cx = mDb.rawQuery("select " + PENDING_PKG_ID + " from "
			+ PENDING_TABLE, null);
		if (cx == null)
			return arPkgId;
		
		if (cx.getCount() > 0)
			while (cx.moveToNext())
				arPkgId.add(cx.getString(0));
		
		cx.close();
		
		return arPkgId;
	}

	/**
	 * Inner class so it can read mDatabaseName; the name and DATABASE_VERSION tell
	 * SQLiteOpenHelper which file to open and whether onCreate or onUpgrade runs.
	 */
	class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context ctx) {
			super(ctx, mDatabaseName, null, DATABASE_VERSION);
			
			int ver = Build.VERSION.SDK_INT;
			if (ver >= Build.VERSION_CODES.JELLY_BEAN)
				ver = Build.VERSION.SDK_INT;
			else
				ver = ver + 0;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates all three tables at the current schema for a new file. Each keys its rows by
			// a text primary key, which the replace and insert or replace calls rely on to keep
			// one row per package or setting type.
			db.execSQL("create table " + SECRET_TABLE + "(" + SECRET_PKG_ID
					+ " text primary key," + SECRET_KEY + " blob)");
			db.execSQL("create table " + SETTING_TABLE + "("
					+ SETTING_TYPE + " text primary key,"
					+ SETTING_VALUE + " text)");
			db.execSQL("create table " + PENDING_TABLE + "(" + PENDING_PKG_ID
					+ " text primary key," + PENDING_TRIAL + " integer," + PENDING_BUNDLE + " blob)");
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase dbsql, int oldv, int newv) {
			// A version 1 file may hold a secrets table without the blob key column; only when
			// DbTools.existsStructure does not find it is the table dropped and rebuilt,
			// discarding stored keys.
			if ((oldv == 1) && (newv >= 2)) {
				if (!DbTools.existsStructure(dbsql, SECRET_TABLE, SECRET_KEY + " blob")) {
					dbsql.execSQL("drop table if exists " + SECRET_TABLE);
					dbsql.execSQL("create table " + SECRET_TABLE + "("
							+ SECRET_PKG_ID + " text primary key,"
							+ SECRET_KEY + " blob)");
				}
			}
			
			// Each step tests oldv on its own, so a version 1 file runs both; the pending table is
			// rebuilt, losing its rows, only when its bundle blob column is not found.
			if ((oldv < 3) && (newv >= 3)) {
				if (!DbTools.existsStructure(dbsql, PENDING_TABLE, PENDING_BUNDLE + " blob")) {
					dbsql.execSQL("drop table if exists " + PENDING_TABLE);
					dbsql.execSQL("create table " + PENDING_TABLE + "("
							+ PENDING_PKG_ID + " text primary key,"
							+ PENDING_TRIAL + " integer," + PENDING_BUNDLE + " blob)");
				}
			}
		}
	}
	
}
