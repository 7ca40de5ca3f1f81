package com.fennoria.BibleReader.StudyNotes;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennoria.BibleReader.System.PathDefs;

/** Assist class to access Study Notes Index databases. */
public class SNDatabase {
    private static final int DATABASE_VERSION = 1;
    private static final String INFO_TYPE = "type";

    public static final String INDEX_TABLE = "snotes";
    public static final String INDEX_BOOK = "book";
    public static final String INDEX_SINCE = "since";
    public static final String INDEX_UNTIL = "until";
    public static final String INDEX_PART = "part";
    public static final String INDEX_OFFSET = "offset";
    public static final String INDEX_COUNT = "count";
    public static final String INDEX_START = "start";
    public static final String INDEX_END = "end";
    public static final String INDEX_BASE_OFFSET = "baseoffset";
    public static final String INDEX_BYTE_START = "bstart";
    public static final String INDEX_BYTE_COUNT = "bcount";

    /**
     * Shared instance, though the public constructor still allows separate ones.
     */
    private static final SNDatabase sSNDatabase = new SNDatabase();
    private static final String INFO_TABLE = "info";
    private static final String INFO_VALUE = "value";
    private static final String INFO_TYPE_FOR_FULLNAME = "Full name";
    private static final String INFO_TYPE_FOR_SHORTNAME = "Short name";
    private static final String INFO_TYPE_FOR_PACKAGENAME = "Package name";
    private static final String INFO_TYPE_NO_NOTE_MSG = "No note message";

    public String fullname;
    public String pkgname;
    public String shortname;
    public String noNoteMessage;
    public String currentSNotes;
    private Cursor mCursor;
    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;

    public SNDatabase() {
        // HTML shown when no note matches; replaced by the index's own message if it has one.
        noNoteMessage = "<i>&lt;empty&gt;</i>";
        currentSNotes = null;
        mDb = null;
    }

    public static SNDatabase getInstance() {
        return sSNDatabase;
    }

    /**
     * Returns false if a helper already exists, so close() must come first. The helper has no file
     * name, so the main database lives in memory and the index files are attached to it.
     */
    public boolean open(Context context) {
        if (mDatabaseHelper != null) {
            return false;
        }

        mDatabaseHelper = new DatabaseHelper(context);
        if (mDatabaseHelper == null) {
            return false;
        }
        mDatabaseHelper.close();
        mDb = mDatabaseHelper.getReadableDatabase();
        if (mDb == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The real open(), it call the above open() internally.
     * @param context Used to open database file.
     * @param studyNotesName The study notes to open.
     * @return Whether the study notes index database opens.
     */
    public boolean open(Context context, String studyNotesName) {
        // currentSNotes holds the lowercased name, so a name differing only in case does not match
        // here and the notes are reopened.
        boolean result = true;

        // Avoid opening already opened.
        if (currentSNotes != null && currentSNotes.equals(studyNotesName)) {
            return result;
        }

        // If a new database is to be open, remove the previous first.
        close();
        if (open(context)) {
            return attach(studyNotesName);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Find the notes that relate to current chapter.
     * @param studyNotesName The study notes name, since there may be more than one study notes available.
     * @param bookAbbr The book abbreviation.
     * @param chapterNumber The number by which the chapter is to be found.
     * @return A Cursor over the byte range, base offset and part of the chapter's notes.
     */
    public Cursor queryRelatedNotes(String studyNotesName, String bookAbbr, int chapterNumber) {
        // Returns null when other study notes are attached. Verse keys are chapter*256+verse; for
        // chapter 3 this picks entries with until >= 768 and since < 1024, that is, any entry
        // overlapping chapter 3. The aggregates fold them into one byte range.
        if (currentSNotes != null && !studyNotesName.equals(currentSNotes)) {
            return null;
        }
        // select min(start) as bstart, max(end)-min(start) as bcount, min(offset) as baseoffset, part
        // from snotes where until >= 0*256+0 and since < 0*256+256 and book='Gen'
        String query = "select min(" + INDEX_START + ") as " + INDEX_BYTE_START + ", max(" + INDEX_END
                + ")-min(" + INDEX_START + ") as " + INDEX_BYTE_COUNT + ", min(" + INDEX_OFFSET + ") as "
                + INDEX_BASE_OFFSET + ", " + INDEX_PART
                + " from " + INDEX_TABLE + " where " + INDEX_UNTIL + " >= " + chapterNumber*256 + " and "
                + INDEX_SINCE + " < " + (chapterNumber+1)*256 + " and " + INDEX_BOOK + "=?";

        return mDb.rawQuery(query, new String[] {String.valueOf(bookAbbr)});
    }

    /**
     * Find the notes that relate to a range of verses in a chapter.
     * @param studyNotesName The study notes, since there may be more than one study notes available.
     * @param bookAbbr The book abbreviation.
     * @param chapterNumber The chapter of the verses.
     * @param fromVerse The first verse of the range.
     * @param toVerse The last verse of the range.
     * @return A Cursor over the offset and count of the matching notes.
     */
    public Cursor queryRelatedNotes(String studyNotesName, String bookAbbr, int chapterNumber, int fromVerse, int toVerse) {
        if (currentSNotes != null && !studyNotesName.equals(currentSNotes)) {
            return null;
        }
        // select offset,count from snotes where since <= 1899 and until >= 1739 and book='Gen'
        String query = "";
        // Example: chapter 3, verses 5 to 9 gives since <= 777 and until >= 773, so every entry
        // overlapping that range matches.
        int chapterNumberBy256 = chapterNumber*256;

        query = "select " + INDEX_OFFSET + "," + INDEX_COUNT + " from " + INDEX_TABLE + " where " +
                INDEX_SINCE + " <= " + (chapterNumberBy256 + toVerse) + " and " +
                INDEX_UNTIL + " >= " + (chapterNumberBy256 + fromVerse) + " and " +
                INDEX_BOOK + "=?";

        return mDb.rawQuery(query, new String[] {String.valueOf(bookAbbr)});
    }

    public int getNearestVerseBeforeThis(String studyNotesName, String bookAbbr, int chapterNumber, int verse) {
        if(currentSNotes != null && !studyNotesName.equals(currentSNotes)) {
            return -1;
        }

        // Shifting by 8 is multiplying by 256. since > base leaves out key base itself, and since
        // < base+256 keeps the search inside the chapter.
        int base = chapterNumber << 8;
        String query = "select max(" + INDEX_SINCE + ") from " + INDEX_TABLE
                + " where " + INDEX_SINCE + "<" + (base+verse) + " and "
                + INDEX_SINCE + ">" + base + " and "
                + INDEX_SINCE + "<" + (base+256) + " and "
                + INDEX_BOOK + "=?";

        return parseVerseNumber(mDb.rawQuery(query, new String[] {String.valueOf(bookAbbr)}));
    }

    public int getNearestVerseAfterThis(String studyNotesName, String bookAbbr, int chapterNumber, int verse) {
        if(currentSNotes != null && !studyNotesName.equals(currentSNotes)) {
            return -1;
        }

        int base = chapterNumber << 8;
        String query = "select min(" + INDEX_SINCE + ") from " + INDEX_TABLE
                + " where " + INDEX_SINCE + ">" + (base+verse) + " and "
                + INDEX_SINCE + ">" + base + " and "
                + INDEX_SINCE + "<" + (base+256) + " and "
                + INDEX_BOOK + "=?";

        return parseVerseNumber(mDb.rawQuery(query, new String[] {String.valueOf(bookAbbr)}));
    }

    private int parseVerseNumber(Cursor cursor) {
        int verseNum = 0;
        if (cursor == null) {
            return -1;
        }
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            // An aggregate query without grouping always returns one row. The % 256 drops the
            // chapter part, e.g. 773 % 256 = 5.
            verseNum = cursor.getInt(0) % 256;
        }

        cursor.close();
        return verseNum;
    }

    /**
     * Resets currentSNotes so the next open() attaches again.
     */
    protected void close() {
        if (mDb != null) {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
            mDb.close();
            mDb = null;
            mDatabaseHelper.close();
        }
        mDatabaseHelper = null;
        currentSNotes = null;
    }

    protected String getInfo(String type) throws SQLException {
        // LIKE compares ASCII letters without regard to case. The table name is unqualified, so
        // SQLite finds the info table of the attached index, since the in-memory main database has
        // none.
        mCursor = mDb.query(INFO_TABLE, new String[] {INFO_VALUE}, INFO_TYPE + " like '" + type + "'", null, null, null, null);
        // On no match the cursor is closed and null is returned.
        if (mCursor.getCount() < 1) {
            mCursor.close();
            return null;
        }
        mCursor.moveToFirst();
        String ret = mCursor.getString(0);
        mCursor.close();
        return ret;
    }

    public boolean attach(String studyNotesName) {
        // The lowercased name is both the index file name and the schema alias that detach() uses.
        String notesName = studyNotesName.toLowerCase();
        if (currentSNotes != null) {
            detach(currentSNotes);
        }
        currentSNotes = notesName;
        try {
            String storagepath = PathDefs.getStudyNotesPath(currentSNotes, false);
            if (storagepath == null) {
                currentSNotes = null;
                return false;
            }
            mDb.execSQL("attach database '" + storagepath + "/" + currentSNotes + ".index" + "' as " + currentSNotes + ";");

            fullname = getInfo(INFO_TYPE_FOR_FULLNAME);
            shortname = getInfo(INFO_TYPE_FOR_SHORTNAME);
            pkgname = getInfo(INFO_TYPE_FOR_PACKAGENAME);
            // The full, short and package names are required; the no-note message is optional.
            if (fullname == null || shortname == null || pkgname == null) {
                detach(notesName);
                currentSNotes = null;
                return false;
            }

            String noNoteMsg = getInfo(INFO_TYPE_NO_NOTE_MSG);
            if (noNoteMsg != null) {
                this.noNoteMessage = noNoteMsg;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            detach(currentSNotes);
            currentSNotes = null;
            return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            detach(currentSNotes);
            currentSNotes = null;
            return false;
        }

        return true;
    }

    public void detach(String studyNotesName) {
        try {
            mDb.execSQL("detach database " + studyNotesName + ";");
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
        }
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // A null name makes SQLiteOpenHelper open an in-memory database. The version and
            // callbacks do nothing because all data comes from attached files.
            super(context, null, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {}

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }

}
