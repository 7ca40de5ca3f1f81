/*
 * Reads audio targets from a packed ".audio" SQLite file through one shared instance. open creates
 * a main database with no name, attaches the file under the lowercased name, and reads its full,
 * short and package names from the info table. Queries use unqualified table names, so SQLite
 * finds them in the attached file. Each target is a blob unpacked with a secret derived from the
 * package name, and a seq column orders keys for continuous playback. close detaches and drops
 * both handles.
 */
package com.fennoria.BibleReader.DataEngine.Player;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennoria.BibleReader.Common.Tools.XZipConnector;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;

import java.io.UnsupportedEncodingException;

public class AudioDatabase extends AudioSource {

	public static final String AUDIO_TARGET = "target";
	public static final String AUDIO_KEY = "key";
	public static final String AUDIO_SEQ = "seq";
	
	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDb = null;
	
	// table names
	private static final String INFO_TABLE = "info";
	public static final String AUDIO_TABLE = "target";
	
	// info table
	private static final String INFO_TYPE = "type";
	private static final String INFO_VALUE = "value";
	
	// info table, entry
	private static final String INFO_TYPE_FOR_FULLNAME = "Full name";
	private static final String INFO_TYPE_FOR_SHORTNAME = "Short name";
	private static final String INFO_TYPE_FOR_PACKAGENAME = "Package name";

	private static final int DATABASE_VERSION = 1;

	private static final AudioDatabase sAudioDatabase = new AudioDatabase();
	
	public static AudioDatabase getInstance() {
		return sAudioDatabase;
	}
	
	public boolean open(Context context, String name) {
		if (mDb != null)
			close();
		if (mDatabaseHelper != null) return false;
		
		mDatabaseHelper = new DatabaseHelper(context);
		if (mDatabaseHelper == null) return false;
		mDatabaseHelper.close();
		mDb = mDatabaseHelper.getReadableDatabase();
		if (mDb == null) return false;

		return attach(name);
	}
	
	public String[] queryAudioTarget(String filename, int index) {
		return queryAudioTarget(filename + "." + index);
	}
	
	public String[] queryAudioTarget(String key) {
		// The first segment is dropped and the next two form the lookup, so "audio.a.b.1" looks up
		// "a.b"; the key needs at least three segments.
		String[] sp = key.split("\\.");
		key = sp[1] + "." + sp[2];
		String where = 
				"select " + AUDIO_TARGET + " from " + AUDIO_TABLE + 
				" where " + AUDIO_KEY + " like ?";
		Cursor c = mDb.rawQuery(where, new String[] {key});
		if (c == null) return null;
		if (c.getCount() < 1) { c.close(); return null; }
		
		// Only the first matching row is used.
		c.moveToFirst();
		byte[] blob = c.getBlob(0);
		c.close();
		if (blob == null) return null;
		
		blob = XZipConnector.getBytesWithUnZipDecryption(
				blob, Sys.d.secret(pkgname));
		try {
			// BiblePlayer accepts the result only when the text splits into exactly two lines.
			return new String(blob, "UTF-8").split("\\n");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String queryNextAudioKey(String key) {
		String[] sp = key.split("\\.");
		// This is the same normalization as in queryAudioTarget. The bare key returned gets an
		// "audio." prefix and a ".1" suffix in BiblePlayer before it is played.
		key = sp[1] + "." + sp[2];
		// Returns the key of the row whose seq comes next after the seq of the given key. Null when
		// the key is unknown or nothing follows it.
		String where = 
				"select " + AUDIO_KEY + " from " + AUDIO_TABLE + 
				" where " + AUDIO_SEQ + ">" + 
				"(select " + AUDIO_SEQ + " from " + AUDIO_TABLE + " where " + AUDIO_KEY + "=?)" +
				" order by " + AUDIO_SEQ + " limit 1;";
		Cursor c = mDb.rawQuery(where, new String[] {key});
		if (c == null) return null;
		if (c.getCount() < 1) { c.close(); return null; }
		c.moveToFirst();
		String next = c.getString(0);
		c.close();
		return next;
	}

	public void close() {
		// The helper is closed only when a database was open, but it is cleared either way so the
		// next open can build a new one.
		if (currentAudio != null) detach(currentAudio);
		if (mDb != null) {
			mDb.close();
			mDb = null;
			mDatabaseHelper.close();
		}
		mDatabaseHelper = null;
		currentAudio = null;
	}

	/**
	 * Returns the value of the first info row whose type matches, or null when none does; the type
	 * is placed straight into the LIKE clause.
	 */
	protected String getInfo(String type) throws SQLException {
		Cursor mCursor =
				mDb.query(INFO_TABLE,
						new String[] {INFO_VALUE},
						INFO_TYPE + " like '" + type + "'",
						null, null, null, null);
		if (mCursor.getCount() < 1) { mCursor.close(); return null; }
		mCursor.moveToFirst();
		String ret = mCursor.getString(0);
		mCursor.close();

		return ret;
	}

	private boolean attach(String name) {
		// The lowercased name is both the file's base name and its schema alias, and it becomes
		// currentAudio.
		name = name.toLowerCase();
		if (currentAudio != null) detach(currentAudio);
		currentAudio = name;
		try {
			String path = PathDefs.getAudioPath(currentAudio, false);
			if (path == null) return false;
			mDb.execSQL("attach database '" + path + "/" + currentAudio + ".audio' as " + currentAudio + ";");
			fullname = getInfo(INFO_TYPE_FOR_FULLNAME);
			shortname = getInfo(INFO_TYPE_FOR_SHORTNAME);
			pkgname = getInfo(INFO_TYPE_FOR_PACKAGENAME);
			
			// If any of the three names is missing, the file is detached and open fails.
			if (fullname == null || shortname == null || pkgname == null) {
				detach(name);
				return false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			detach(currentAudio);
			return false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			detach(currentAudio);
			return false;
		}
		return true;
	}

	private void detach(String name) {
		if (name == null) return;
		try {
			mDb.execSQL("detach database " + name + ";");
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			;
		}
		// Cleared even when the detach statement failed or the database was already closed.
		currentAudio = null;
	}

	/**
	 * With a null name, SQLiteOpenHelper opens an in-memory database, so there is nothing to
	 * create or upgrade; all tables come from the attached file.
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
	}
}
