/*
 * Stores notes in a single SQLite table, one row per note with key, time, source and comment, in a
 * database file under the user path, through one shared instance. open must be called first to
 * create the helper. Most operations then open the database through active, which closes any
 * earlier handle, run their statement, and close it again with release. Query results are copied
 * into a MatrixCursor so callers can read them after the database is closed.
 */
package com.fennoria.BibleReader.DataEngine.NotePad;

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

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.System.PathDefs;

/**
 * Note Pad database.
 * NPadDatabase is the singleton database class holding the note text table.
 */
public class NPadDatabase {
	
	public final static String NPAD_DBNAME = "notetext.db";
	private final static String NPAD_TABLE = "notetext";
	public final static String NPAD_ID = "_id";
	public final static String NPAD_KEY = "key";
	public final static String NPAD_TIME = "time";
	public final static String NPAD_SOURCE = "source";
	public final static String NPAD_COMMENT = "comment";
	

	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Current open handle. active replaces it and release sets it to null.
	 */
	private SQLiteDatabase mDb = null; 
	private DatabaseHelper mDatabaseHelper;
	
	private final String mDatabaseName;
	private final String mDatabasePath;
	private final String[] COLS = new String[] {NPAD_ID, NPAD_KEY, NPAD_TIME, NPAD_SOURCE, NPAD_COMMENT};

    /**
     * Created when the class loads, so the user path is read at that time.
     */
    private static final NPadDatabase sNPadDatabase = new NPadDatabase();


    private class DatabaseHelper extends SQLiteOpenHelper {
    	public DatabaseHelper(Context context) {
    		// On SDK 7 and lower, a wrapped context makes the helper open the file at
    		// mDatabasePath instead of the app's default database folder. Newer versions pass the
    		// full path as the database name instead.
    		super((android.os.Build.VERSION.SDK_INT <= 7) ? 
    			new ContextWrapper(context) {
	    			@Override
		            public SQLiteDatabase openOrCreateDatabase(String name, int mode,
		                    SQLiteDatabase.CursorFactory factory) {
		                return SQLiteDatabase.openDatabase(mDatabasePath + "/" + mDatabaseName, null, SQLiteDatabase.CREATE_IF_NECESSARY); 
		            }
	        	} : context, (Build.VERSION.SDK_INT > 7) ? mDatabasePath + "/" + mDatabaseName : mDatabaseName, null, DATABASE_VERSION);
    	}
    	@Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL("create table " + NPAD_TABLE + 
                	"(" + NPAD_ID + " integer primary key asc," +
                	NPAD_KEY + " text," + 
                	NPAD_TIME + " datetime default current_timestamp," +
                	NPAD_SOURCE + " text," +
                	NPAD_COMMENT + " text)");
            } catch (SQLiteException ex) {
            }		
    	}
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public NPadDatabase() {
    	mDatabaseName = NPAD_DBNAME;
    	mDatabasePath = PathDefs.getUserPath(true);
    }
    
    public static NPadDatabase getInstance() {
    	return sNPadDatabase;
    }

	/**
	 * Returns false if a helper already exists or there is no user path. The helper is closed at
	 * once, since it only opens the file when active asks for it.
	 */
	public boolean open(Context context) {
		if(mDatabaseHelper != null)
			return false;
		if(mDatabasePath == null)
			return false;
		mDatabaseHelper = new DatabaseHelper(context.getApplicationContext());
		if(mDatabaseHelper == null)
			return false;
		mDatabaseHelper.close();
		return true;
	}

	/**
	 * On SQLException mDb stays null and the method returns false, so callers skip their
	 * statement.
	 */
	private boolean active(boolean writable) {
		if(mDatabaseHelper == null)
			return false;
		try {
			if(mDb != null && mDb.isOpen()) {
				mDb.close();
			}
			mDb = null;
			mDb = writable ? mDatabaseHelper.getWritableDatabase() : mDatabaseHelper.getReadableDatabase();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(mDb == null)
			return false;
		
		Cat.d("NPadDatabase", "max db size=" + mDb.getMaximumSize());
		Cat.d1("NPadDatabase", "open as " + (writable ? "readwrite" : "readonly"));
		return true;
	}
	public synchronized void release() {
		if(mDb != null)
			mDb.close();
		Cat.d1("NPadDatabase", "closed");
		mDb = null;
	}

	public boolean hasNotetext() {
		// The pattern "%" matches every key, so this reports whether the table has any row at all.
		return hasNotetext("%");
	}
	
	public synchronized boolean hasNotetext(String key) {
		boolean found = false;
		// Reuses an already open handle if there is one, and does not release it afterwards.
		if(mDb != null || active(false)) {
			Cursor cursor = mDb.rawQuery("select * from " + NPAD_TABLE + " where " + NPAD_KEY + " like ?", new String[] { key });
			if(cursor != null) {
				found = (cursor.getCount() > 0);
				cursor.close();
			}
		}
		return found;
	}
	
	public synchronized int delete(int id) {
		int num = 0;
		if(active(true))
			num = mDb.delete(NPAD_TABLE, NPAD_ID + "=" + id, null);
		release();
		return num;
	}	

	public synchronized String getComment(int id) {
		String rt = null;
		if(active(false)) {
			Cursor cursor = mDb.rawQuery("select " + NPAD_COMMENT + " from " + NPAD_TABLE + " where " + NPAD_ID + "=" + id, null);
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				rt = cursor.getString(0);
			}
			cursor.close();
			release();
		}
		// Yields "" both when no row has this id and when its comment is null.
		return rt == null ? "" : rt;
	}	
	
	public synchronized Cursor query(String key) {
		if(!active(false)) {
			return null;
		}
		// An id of -1 makes the private query take the key LIKE branch.
		Cursor cursor = cloneCursor(query(-1, key));
		release();
		return cursor;
	}
	public synchronized Cursor query(int id) {
		if(!active(false)) {
			return null;
		}
		Cursor cursor = cloneCursor(query(id, ""));
		release();
		return cursor;
	}
	private Cursor query(int id, String keyword) {
		if(mDb == null)
			return null;
		// Positive ids select by _id. Any other id falls back to key LIKE keyword, newest first.
		if(id > 0) {
			return mDb.rawQuery("select * from " + NPAD_TABLE + " where " + NPAD_ID + "=? order by " + NPAD_TIME + " desc", new String[] { String.valueOf(id) });
		} else {
			return mDb.rawQuery("select * from " + NPAD_TABLE + " where " + NPAD_KEY + " like ? order by " + NPAD_TIME + " desc", new String[] { keyword });
		}
	}

	public synchronized long replace(int id, String keyword, String source, String comment) {
		long num = 0;
		if(active(true)) {
			ContentValues vals = new ContentValues();
			// With id -1, _id is left out, so SQLite assigns a new row id. Otherwise a row with
			// that id is deleted and written again, and its time resets to the current timestamp.
			if(id >= 0)
				vals.put(NPAD_ID, id);
			vals.put(NPAD_KEY, keyword);
			vals.put(NPAD_SOURCE, source);
			vals.put(NPAD_COMMENT, comment);
			// Gives the row id, or -1 on a failed write. The result is 0 if the database could not
			// be opened.
			num = mDb.replace(NPAD_TABLE, null, vals);
			release();
		}
		return num;
	}
	public long insert(String keyword, String source, String comment) {
		return replace(-1, keyword, source, comment);
	}

	public synchronized Cursor retrieveAll() {
		if(active(false)) {
			Cursor cursor = cloneCursor(mDb.rawQuery("select * from " + NPAD_TABLE + " order by " + NPAD_TIME + " desc", null));
			release();
			return cursor;
		}
		return null;
	}	
	
	/**
	 * Copies all rows into an in-memory cursor and closes the given cursor.
	 */
	private Cursor cloneCursor(Cursor cursor) {
		if(cursor == null)
			return null;
		// The values in each row follow COLS order, which the indexes 0 to 4 below match.
		MatrixCursor mCursor = new MatrixCursor(COLS);
		while(cursor.moveToNext()) {
			Object[] objs = new Object[5];
			objs[0] = cursor.getInt(cursor.getColumnIndex(NPAD_ID));
			objs[1] = cursor.getString(cursor.getColumnIndex(NPAD_KEY));
			objs[2] = cursor.getString(cursor.getColumnIndex(NPAD_TIME));
			objs[3] = cursor.getString(cursor.getColumnIndex(NPAD_SOURCE));
			objs[4] = cursor.getString(cursor.getColumnIndex(NPAD_COMMENT));
			mCursor.addRow(objs);
		}
		cursor.close();
		return mCursor;
	}

}
