/*
 * Gives read-only access to a translation's SQLite index file in an arbitrary directory, returning
 * the info, contents and notes tables as cursors. open builds a SQLiteOpenHelper whose name is the
 * full file path, or on API level 7 and below a wrapper context that opens that path itself, and
 * then asks for a readable database. Every query uses mDb directly, so it needs a prior successful
 * open, and close releases both the database and the helper. The column constants are
 * package-visible so BibleBook and BookManager can look up cursor indexes.
 */
package com.fennoria.BibleReader.DataEngine.Book;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.ArrayList;

public class BookDatabase
{
	private static final String INFO_TABLE_NAME = "info";
	static final String INFO_TYPE = "type";
	static final String INFO_VALUE = "value";
	static final String INFO_EXTRA = "extra";
	private static final String CONTENTS_TABLE_NAME = "contents";
	static final String CONTENT_ID = "id";
	static final String CONTENT_BOOK = "book";
	static final String CONTENT_CHAPTER = "chapter";
	static final String CONTENT_PARAGRAPH = "paragraph";
	static final String CONTENT_VERSE = "verse";
	static final String CONTENT_VERSETO = "verseto";
	static final String CONTENT_TITLE = "title";
	static final String CONTENT_OFFSET = "offset";
	static final String CONTENT_COUNT = "count";
	/**
	 * start and end are used by BibleBook as substring bounds and by the search-offset queries as
	 * a half-open range, start inclusive and end exclusive.
	 */
	static final String CONTENT_S_START = "start";
	static final String CONTENT_S_END = "end";
	private static final String NOTES_TABLE_NAME = "notes";
	static final String NOTE_ID = "note_id";
	static final String NOTE_OFFSET = "offset";
	static final String NOTE_COUNT = "count";

	private DatabaseHelper mDatabaseHelper;
	private String mDatabaseName = null;
	private String mDatabasePath = null;
	private SQLiteDatabase mDb = null;

	private static final String[] CONTENT_COLUMNS = new String[] {
		CONTENT_ID, CONTENT_CHAPTER, CONTENT_BOOK,
		CONTENT_PARAGRAPH, CONTENT_VERSE, CONTENT_VERSETO,
		CONTENT_TITLE, CONTENT_OFFSET, CONTENT_COUNT,
		CONTENT_S_START, CONTENT_S_END
	};

	private static final String[] NOTE_COLUMNS = new String[] {
		NOTE_ID, NOTE_OFFSET, NOTE_COUNT
	};

	private static final String[] INFO_COLUMNS = new String[] {
		INFO_TYPE, INFO_VALUE, INFO_EXTRA
	};

	/**
	 * With version 1 and empty onCreate and onUpgrade, the helper never changes the file's schema.
	 */
	private static final int DATABASE_VERSION = 1;

	private Context mContext;
	public BookDatabase(Context context) {
		mContext = context;
	}

	/**
	 * Opens the database
	 */
	protected boolean open(String filePath, String fileName) {
		// Path and name must be stored before the helper is built, because its constructor and the
		// wrapper's open read these fields.
		mDatabaseName = fileName;
		mDatabasePath = filePath;

		mDatabaseHelper = new DatabaseHelper(mContext);
		if (mDatabaseHelper == null) return false;
		
		mDatabaseHelper.close();

		try {
			// Only SQLException and its subclasses are turned into a false result; other
			// exceptions propagate to the caller.
			mDb = mDatabaseHelper.getReadableDatabase();
		} catch (SQLException e) {
			mDb = null;
		}

		return (mDb != null);
	}

	public boolean isOpen() {
		if (mDb == null) return false;
		return mDb.isOpen();
	}

	/**
	 * Closes the database
	 */
	protected void close() {
		if (mDb != null) mDb.close();
		mDb = null;

		if (mDatabaseHelper != null) mDatabaseHelper.close();
		mDatabaseHelper = null;

		mDatabasePath = null;
		mDatabaseName = null;
	}

	public Cursor queryAllInfoItems()
	{
		return mDb.query(INFO_TABLE_NAME, INFO_COLUMNS, null, null, null, null, null);
	}

	public Cursor queryAllContentsItems()
	{
		return mDb.query(CONTENTS_TABLE_NAME, CONTENT_COLUMNS, null, null, null, null, null);
	}

	public Cursor queryAllNotesItems()
	{
		return mDb.query(NOTES_TABLE_NAME, NOTE_COLUMNS, null, null, null, null, null);
	}

	public Cursor queryContentsItemByBookAndChapter(String book, int chapter)
	{
		return queryContentsItemByBookAndChapter(book, chapter, chapter);
	}

	/**
	 * Equal bounds produce an equality test; otherwise the range is inclusive, e.g. 3 and 5 give
	 * "chapter>=3 and chapter<=5". The book is bound as a parameter.
	 */
	public Cursor queryContentsItemByBookAndChapter(String book, int chapter_from, int chapter_to)
	{
		String selection;

		if (chapter_from == chapter_to)
			selection = CONTENT_CHAPTER + "=" + chapter_from;
		else
			selection = CONTENT_CHAPTER + ">=" + chapter_from + " and " + CONTENT_CHAPTER + "<=" + chapter_to;

		Cursor c = mDb.query(CONTENTS_TABLE_NAME, CONTENT_COLUMNS,
				CONTENT_BOOK + "=? and " + selection, new String[] {book}, null, null, null, null);

		return c;
	}

	/**
	 * Matches rows whose verse..verseto span covers the verse, e.g. a row with verse 4 and verseto
	 * 6 matches verse 5.
	 */
	public Cursor querySearchOffset(String book, int chapter, int verse)
	{
	    return mDb.query(CONTENTS_TABLE_NAME,
	    		new String[] { CONTENT_S_START, CONTENT_S_END },
	    		CONTENT_BOOK + " =? and "
	    		+ CONTENT_CHAPTER + " =" + chapter + " and "
	    		+ CONTENT_VERSE + " <=" + verse + " and "
	    		+ CONTENT_VERSETO + " >=" + verse,
	    		new String[] {book},
	    		null, null, null, null);
	}

	/**
	 * Chapter-0 rows are excluded, so only verse rows whose start/end range contains offset match.
	 */
	public Cursor queryContentsItemBySearchOffset(String book, long offset) {
        return mDb.query(CONTENTS_TABLE_NAME,
        		CONTENT_COLUMNS,
        		CONTENT_BOOK + " = ? and "
        		+ CONTENT_CHAPTER + "!=0 and "
        		+ CONTENT_S_START + "<=" + offset + " and "
        		+ CONTENT_S_END + ">" + offset,
        		new String[] {book},
        		null, null, null, null);
	}

	/**
	 * ORs one range test per list entry from index offset to offset+num-1, and indexes past the
	 * list's end are skipped by the empty catch. The substring removes the trailing "or ", e.g.
	 * entries 10 and 42 give "((start<=10 and end>10) or (start<=42 and end>42) )".
	 */
	public Cursor queryContentsItemBySearchOffset(String book, ArrayList<Integer> list, int offset, int num)
	{
		String where = CONTENT_BOOK + "=? and " + CONTENT_CHAPTER + "!=0 and (";
		for (int i=offset; i<offset+num; i++) {
			try {
				Integer l = list.get(i);
				where += "(" + CONTENT_S_START + "<=" + l + " and " + CONTENT_S_END + ">" + l + ") or ";
			} catch (IndexOutOfBoundsException e) {
			}
		}
		where = where.substring(0, where.length()-3) + ")";

		Cursor c = mDb.query(CONTENTS_TABLE_NAME, CONTENT_COLUMNS, where,
				new String[] {book}, null, null, null, null);

		return c;
	}

	/**
	 * gather certain notes item id
	 */
	public Cursor queryNotesItemById(String id) {
		return mDb.query(NOTES_TABLE_NAME, NOTE_COLUMNS, NOTE_ID+"=?", new String[] {id}, null, null, null, null);
	}

	private class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context) {
			// Above API level 7 the helper receives the full path as its name. At level 7 and
			// below it receives the bare name, and the wrapper's openOrCreateDatabase opens
			// path/name directly with CREATE_IF_NECESSARY and without localized collators.
			super(Build.VERSION.SDK_INT <= 7 ? new ContextWrapper(context) {
				@Override
				public SQLiteDatabase openOrCreateDatabase(String name, int mode,
						SQLiteDatabase.CursorFactory factory) {
                   return SQLiteDatabase.openDatabase(
                		   mDatabasePath+"/"+mDatabaseName, null,
                		   SQLiteDatabase.NO_LOCALIZED_COLLATORS
                		   | SQLiteDatabase.CREATE_IF_NECESSARY
                		   );
				}
			} : context, (Build.VERSION.SDK_INT > 7 ? mDatabasePath+"/"+mDatabaseName : mDatabaseName), null, DATABASE_VERSION);
		}

		/**
		 * Left empty, so the helper never creates tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
