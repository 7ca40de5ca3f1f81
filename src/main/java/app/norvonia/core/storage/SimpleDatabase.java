/*
 * Base class for a single SQLite database, reached through an inner SQLiteOpenHelper that forwards
 * create and upgrade events to the subclass's abstract hooks. open() makes sure the helper exists,
 * then stores a readable or writable handle in the protected database field. exec, insert and
 * query all run against that field and fail softly while it is null. The sync variants take the
 * instance lock, which is also held by the synchronized open and close. cloneCursor copies a query
 * result into an in-memory MatrixCursor typed by the caller.
 */
package app.norvonia.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class SimpleDatabase {

	/********************************************************************************
	 * Constant Definitions
	 ********************************************************************************/
	public static final int			FIELD_TYPE_UNKNOWN 	= 0;
	/**
	 * These codes go in the sourceTypes array of cloneCursor; a column mapped to
	 * FIELD_TYPE_UNKNOWN makes the copy return null.
	 */
	public static final int			FIELD_TYPE_TEXT 	= 1;
	public static final int			FIELD_TYPE_REAL 	= 3;
	public static final int			FIELD_TYPE_INTEGER 	= 5;
	public static final int			FIELD_TYPE_BLOB 	= 6;
	
	/**
	 * Handed to the helper; when a stored file has an older version, SQLiteOpenHelper calls
	 * onDatabaseUpgrade on open.
	 */
	private final int				DATABASE_VERSION 	= 1;
	
	
	/********************************************************************************
	 * Private Member Fields
	 ********************************************************************************/
	private DatabaseHelper 			mDatabaseHelper;
	/**
	 * Null while closed; every SQL operation checks it and returns a failure value instead of
	 * throwing.
	 */
	protected SQLiteDatabase 		database 			= null;
	protected boolean 				readwrite;
	
	
	/********************************************************************************
	 * Public Helper Operations
	 ********************************************************************************/
	public boolean activeHelper(Context context, String databaseName) throws SQLException {
		if (context == null) return false;
		
		// An existing helper is reused, so repeated open calls build only one.
		if (this.mDatabaseHelper != null) return true;
		
		this.mDatabaseHelper = new DatabaseHelper(context, databaseName);
		if (this.mDatabaseHelper == null) return false;
		
		// Only releases any connection the helper holds; the helper object stays usable, and the
		// get*Database calls in open reopen it.
		this.mDatabaseHelper.close();
		
		return true;
	}
	
	public void inactiveHelper() throws SQLException {
		// The database handle is closed before the helper that produced it.
		this.close();
		if (this.mDatabaseHelper != null) this.mDatabaseHelper.close();
		this.mDatabaseHelper = null;
	}
	
	protected synchronized boolean open(Context context, String databaseName, boolean readwrite) {
		try {
			if (this.activeHelper(context, databaseName) == false) return false;
			
			// A writable request closes any current handle first, so a read-only handle is
			// replaced rather than reused.
			if (readwrite && this.database != null) this.close();
			
			// The first get*Database call on a new file runs onDatabaseCreate through the helper.
			this.database = (readwrite? this.mDatabaseHelper.getWritableDatabase() : this.mDatabaseHelper.getReadableDatabase());
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Success is judged by whether a handle is held, since a caught SQLException is only
		// printed.
		return (this.database != null);
	}
	
	public synchronized void close() {
		if (this.database == null) return;
		
		this.database.close();
		this.readwrite = false;
		this.database = null;
	}
	
	
	/********************************************************************************
	 * Public Override area
	 ********************************************************************************/
	public boolean setup(Context context) {
		return true;
	}
	
	public void shutdown() {
	}
	
	
	/********************************************************************************
	 * Public Pure Virtual area
	 ********************************************************************************/
	public abstract void onDatabaseCreate(SQLiteDatabase db);
	public abstract void onDatabaseUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	
	
	/********************************************************************************
	 * public Operations
	 ********************************************************************************/
	public boolean hasValidTable(SQLiteDatabase db, String tableName, String databaseName, String[] columns) {
		// Returns true only if sqlite_master has a table matching the name and every entry of
		// columns occurs as a substring of its CREATE statement; for "CREATE TABLE t(id integer,
		// name text)", {"id","name"} passes and {"id","age"} fails. Matching is by substring, so
		// "id" is also satisfied by "uid".
		if (db == null) return false;
		
		String query = "select sql from ";
		if (databaseName != null) query += databaseName + ".";
		// The name is compared with LIKE, so the match ignores ASCII case and treats % and _ in
		// tableName as wildcards.
		query += "sqlite_master where type='table' and name like ?;";
		
		Cursor mc ;
		try {
			mc = db.rawQuery(query, new String[]{tableName});
		}
		catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		if (mc == null) return false;
		
		boolean ret = (mc.getCount() >= 1);
		
		while (mc.moveToNext()) {
			
			String create_sql = mc.getString(0);	//COL_SQL : 0
			
			for (String col : columns) {
				if (create_sql.contains(col) == false) {
					ret = false;
				}
			}
			
		}
		mc.close();
		
		return ret;
	}

	public boolean createTable(SQLiteDatabase db, String tableName, String columns, boolean replace) throws SQLException {
		if (db == null) return false;
		
		try {
			// With replace the old table and its rows are dropped; otherwise "if not exists"
			// leaves an existing table untouched even if its columns differ.
			if (replace)
				db.execSQL("drop table if exists " + tableName + ";");
			db.execSQL("create table if not exists " + tableName + "(" + columns + ");");
			return true;
		}
		catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/********************************************************************************
	 * public Operations for SQL
	 ********************************************************************************/
	public boolean syncExec(String sql) {
		synchronized(this) {
			return this.exec(sql);
		}
	}
	
	public boolean exec(String sql) {
		// Only a statement starting with the lowercase-compared word "select" is refused here,
		// while query accepts only those, which splits reads and writes between the two methods.
		if (sql.toLowerCase().startsWith("select")) return false;
		if (this.database == null) return false;
		
		try {
			this.database.execSQL(sql);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public int syncInsert(String tableName, ContentValues[] cv, boolean ignoreConflict) {
		synchronized(this) {
			return this.insert(tableName, cv, ignoreConflict);
		}
	}
	
	public int insert(String tableName, ContentValues[] cv, boolean ignoreConflict) {
		if (database == null) return -1;
		
		int ret = 0;
		// CONFLICT_IGNORE keeps the existing row, while CONFLICT_REPLACE deletes the conflicting
		// row and inserts the new one.
		int mode = (ignoreConflict) ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE;
		for (ContentValues c: cv) {
			// Counts only the rows whose insert returned a row id of zero or more; -1 as the
			// method's result means no database is open.
			if (this.database.insertWithOnConflict(tableName, null, c, mode) >= 0) ret++;
		}
		
		return ret;
	}
	
	public Cursor syncQuery(String sql) {
		synchronized (this) {
			return this.query(sql);
		}
	}
	
	public Cursor query(String sql) {
		if (sql.toLowerCase().startsWith("select") == false) return null;
		if (this.database == null) return null;
		
		try {
			// The cursor is returned open, and the caller must close it.
			return database.rawQuery(sql, null);
		}
		catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Every source column must be named in aliases, or the result is null. Rows start from the
	 * cursor's current position and are written in source column order under the source column names.
	 */
	public Cursor cloneCursor(Cursor source /*must be queued*/, String[] aliases, int[] sourceTypes) {
		if (source == null || aliases.length != sourceTypes.length)
			return null;
		
		String[]			sourceCols	= source.getColumnNames();
		int[]				colTypes	= new int[sourceCols.length];			
		
		// aliases and sourceTypes are parallel arrays; source columns {"_id","title"} with aliases
		// {"title","_id"} and types {TEXT, INTEGER} give colTypes {INTEGER, TEXT}.
		for (int i = 0; i < sourceCols.length; i++) {
			colTypes[i] = FIELD_TYPE_UNKNOWN;
			
			int j = 0;
			for (; j < aliases.length; j++) {
				if (sourceCols[i].equals(aliases[j])) {
					colTypes[i] = sourceTypes[j];
					break;
				}
			}
			// The inner loop ran out without a match, so this source column has no declared type.
			if (j == aliases.length)
				return null;
		}
		
		MatrixCursor		mc			= new MatrixCursor(sourceCols);
		int					colCount	= source.getColumnCount();
		Object[]			resBuff		= new Object[colCount];
		
		while (source.moveToNext()) {
			for (int i = 0; i < colCount; i++) {
				if (source.isNull(i)) {
					resBuff[i] = null;
					continue;
				}
				
				// Each value is read with the getter for its declared type, so INTEGER columns
				// become Long objects and REAL columns become Double objects in the copy.
				switch (colTypes[i]) {
				case FIELD_TYPE_TEXT:
					resBuff[i] = source.getString(i);
					break;
				case FIELD_TYPE_INTEGER:
					resBuff[i] = source.getLong(i);
					break;
				case FIELD_TYPE_REAL:
					resBuff[i] = source.getDouble(i);
					break;
				case FIELD_TYPE_BLOB:
					resBuff[i] = source.getBlob(i);
					break;
				// Reached only when a column was explicitly mapped to FIELD_TYPE_UNKNOWN and holds
				// a non-null value in this row.
				case FIELD_TYPE_UNKNOWN:
					return null;
				default:
					break;
				}
			}
			
			mc.addRow(resBuff);
		}
		
		// The source is closed only on this successful path; the returned MatrixCursor holds its
		// own copy of the rows.
		source.close();
		return mc;
	}
	
	
	/********************************************************************************
	 * Nested Classes
	 ********************************************************************************/
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String databaseName) {
			super(context, databaseName, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Called by SQLiteOpenHelper when the database file is first created.
			onDatabaseCreate(db);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onDatabaseUpgrade(db, oldVersion, newVersion);
		}
	}

}
