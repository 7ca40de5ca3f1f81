/*
 * Turns a caller-supplied list of NoteRecord objects into one of three outcomes: deleting their
 * stored rows through NPadDatabase, writing them as numbered plain-text notes to a new file in the
 * save directory, or passing the same text to the platform share module. save and share both go
 * through combine, which removes every record from the shared list while formatting it. After
 * either call the list is empty, so delete and isEmptyRecord then see no records; delete has to
 * run first if both are wanted.
 */
package com.fennoria.BibleReader.DataEngine.NotePad;

import android.content.Context;
import android.text.format.Time;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.DisplayText;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.System.Sys;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/*********************************************************************
 * NPadFunction
 * 
 * There are three functions to control notepad record for all
 * of other activities. 
 * 
 * Include:
 * Delete, save and share.
 * 
 *********************************************************************/
public class NPadFunction {
    private Context mContext;
    private NPadDatabase mNPDb;
    /**
     * The same list object the caller passed in, held by reference; combine empties it.
     */
    private ArrayList<NoteRecord> mRecords;

    public NPadFunction(Context c, NPadDatabase db, ArrayList<NoteRecord> list) {
        mContext = c;
        mNPDb = db;
        mRecords = list;
    }

    // Main Function - Delete
    public void delete() {
        // Records with id -1 (built but never stored) are skipped; only ids above zero reach the
        // database.
        for (NoteRecord r : mRecords)
            if (r.id > 0) mNPDb.delete(r.id);
    }

    // Checking for empty
    public boolean isEmptyRecord() {
        return mRecords.isEmpty();
    }

    // Main Function - Save
    public String save() {
        Time now = new Time();
        boolean fileCreated = false;
        now.setToNow();
        String path = PathDefs.getSavePath(true);
        // Suffix counter; names run from -001 up to -999, so at most 999 notes per date before
        // save gives null.
        int nLoop = 0;

        do {
            nLoop++;
            // Time.month counts from 0, hence the +1; with nLoop 7 the name ends in -007.TXT.
            String filename = String.format("NOTE%04d%02d%02d-%03d.TXT", now.year, now.month + 1, now.monthDay, nLoop);
            File file = new File(path, filename);
            if (!file.exists()) {
                BufferedWriter bw = null;
                try {
                    bw = new BufferedWriter(new FileWriter(file.getAbsoluteFile()));
                    bw.write(combine());
                    bw.flush();
                    // Set only after the full text is written and flushed, so any IOException
                    // leaves it false.
                    fileCreated = true;
                } catch (FileNotFoundException fileException) {
                } catch (IOException ioException) {
                } finally {
                    if (bw != null) try {
                        bw.close();
                    } catch (IOException e) {
                    }
                }
                // The first free file name is used; a failed write gives no file
                return fileCreated ? filename : null;
            }
        } while (nLoop < 999);
        // Reached only when all 999 names for the current date already exist.
        return null;
    }

    // Main Function - Share
    public void share() {
        String shareText = combine();
        com.fennoria.BibleReader.System.Module.share(mContext, shareText);
    }

    // Subroutine Function - Format Note
    private String compose(int no, NoteRecord r) {
        String text = "";
        text += r.diplayTime() + "\n\n";
        text += DisplayText.bible(r.key) + "\n\n";
        // Strips the <op> and </op> markers from the stored source text before quoting it.
        text += "\"" + r.source.replace("<op>", "").replace("</op>", "") +  "\"\n\n";
        // Reloads the comment from the database; for unsaved records (id below 1) this yields an
        // empty string.
        r.setupFullComment(mNPDb);
        text += r.fullComment + "\n\n";
        text += "=== " + String.format(Sys.instance.str(R.string.ed_npad_end_format), no) + " ===\n\n"; 
        return (text == null) ? "" : text; 
    }

    // Subroutine Function - Merge Notes into Text
    private String combine() {
        String share = "";
        int printNo = 0;
        // Takes records from the front so numbering follows list order: the first record ends with
        // marker 1, the second with 2.
        while (!mRecords.isEmpty()) {
            NoteRecord r = mRecords.remove(0);
            printNo += 1;
            share += compose(printNo, r);
        }    
        return share;
    }
}
