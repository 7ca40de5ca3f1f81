/*
 * Holds one note row, either loaded from NPadDatabase by id or cursor, or created fresh from a
 * verse key and source text with id -1 and the current time. Loading derives a one-line short
 * comment and a short translation label for list rows. The full comment is fetched only on demand
 * through setupFullComment.
 */
package com.fennoria.BibleReader.DataEngine.NotePad;

import android.database.Cursor;
import android.text.format.Time;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.DisplayText;
import com.fennoria.BibleReader.System.Sys;

import java.sql.Timestamp;
import java.util.Date;

/**********************************************************
 * NoteRecord
 *
 * A single notepad record with the information formatted
 * for display in lists.
 *
 **********************************************************/
public class NoteRecord {
    /**
     * Comments longer than twice this (100 chars) are cut to first 50 + " ... " + last 50; e.g. a
     * 160-char comment becomes 105 chars.
     */
    private static final int SHORT_COMMENT_LENGTH = 50;
    /**
     * -1 marks a record not yet stored; getCommentFrom returns empty for ids below 1 and
     * NPadFunction.delete skips them.
     */
    public int id = -1;
    public String key;
    public String source;
    public String shortTranslation;
    public String shortComment = "";
    public String fullComment;
    public long time;
    public boolean checked = false;

    public NoteRecord(int id, NPadDatabase db) {
        Cursor cursor = db.query(id);
        // With no cursor every field keeps its default, so the record stays id -1 with time 0.
        if (cursor == null) return;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            bulidRecordByCursor(cursor);
        }
        cursor.close(); 
    }

    public NoteRecord(Cursor cursor) {
        bulidRecordByCursor(cursor);
    }

    public NoteRecord(String key, String source) {
        id = -1;
        this.source = source;
        this.key = key;
        shortTranslation = DisplayText.bibleShort(this.key, null);
        time = new Date().getTime();
    }

    private void bulidRecordByCursor(Cursor cursor) {
        // _id and comment must exist (getColumnIndexOrThrow); the other columns are read through
        // getColumnIndex.
        id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        key = cursor.getString(cursor.getColumnIndex("key"));
        source = cursor.getString(cursor.getColumnIndex("source"));
        shortComment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
        shortComment = (shortComment == null) ? "" : shortComment;
        // Newlines are dropped before measuring, so the length limit applies to the joined single
        // line.
        shortComment = shortComment.replace("\n", "");
        if (shortComment.length() > SHORT_COMMENT_LENGTH * 2) {
            shortComment = shortComment.substring(0, SHORT_COMMENT_LENGTH) +
                        " ... " + shortComment.substring(shortComment.length() - SHORT_COMMENT_LENGTH);
        }       
        shortTranslation = DisplayText.bibleShort(key, null);
        time = setTime(cursor.getString(cursor.getColumnIndex("time")));
    }

    /**
     * Parses a JDBC-format timestamp and subtracts the millis of a freshly constructed Time; a
     * string Timestamp.valueOf rejects gives 0, which diplayTime shows as the new-record label.
     */
    public long setTime(String str) {
        long delta = 0;
        try {
            Timestamp ts = Timestamp.valueOf(str);
            Time now = new Time(); 
            delta = ts.getTime() - now.toMillis(true);
        } catch (IllegalArgumentException e) {
        }
        return delta;
    }

    public void setupFullComment(NPadDatabase db) {
        fullComment = getCommentFrom(db);
    }

    public String getCommentFrom(NPadDatabase db) {
        if (id < 1) return "";

        String text = db.getComment(id);
        // Also refreshes shortComment from the fresh text with the same 100-char rule used when
        // loading.
        shortComment = text.replace("\n", "");
        if (shortComment.length() > SHORT_COMMENT_LENGTH * 2) {
            shortComment = shortComment.substring(0, SHORT_COMMENT_LENGTH) +
                        " ... " + shortComment.substring(shortComment.length() - SHORT_COMMENT_LENGTH);
        }
        return text;
    }

    public String diplayTime() {
        // Zero time marks a record without a parsed timestamp.
        if (time == 0) return Sys.instance.str(R.string.ed_new_record);
        Time t = new Time();
        t.set(time); 
        return DisplayText.fulltime(t);
    }

    public int compareTo(NoteRecord r) {
        // Orders by verse key only, delegating to DisplayText.compareKey.
        return DisplayText.compareKey(key, r.key);
    } 
}
