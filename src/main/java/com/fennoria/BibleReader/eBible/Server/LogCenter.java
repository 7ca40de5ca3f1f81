/*
 * Keeps the current book, chapter, verse range and the short names of two translations in static
 * fields, shared across the app. Each updateReaderHistory overload changes some of these fields
 * and then calls updateReaderInfoDisplay. That method passes the position to the reader, writes a
 * translation label and a position label into the two registered views, and re-initialises the
 * active study notes popup. Register the views with setupReaderInfoDisplay beforehand, or the
 * labels are not updated.
 */
package com.fennoria.BibleReader.eBible.Server;

import android.widget.TextView;

import com.fennoria.BibleReader.StudyNotes.SNPopup;
import com.fennoria.BibleReader.System.BibleInfo;
import com.fennoria.BibleReader.System.Sys;

public class LogCenter {

    private static final int MAX_NUM_OF_VIEWS = 2;
    private static int chapter, verse, verseTo;
    private static String book;
    private static String[] trans = new String[MAX_NUM_OF_VIEWS];

    private static TextView[] vDisplay = new TextView[MAX_NUM_OF_VIEWS];

    private static SNPopup mActiveSNPopup;

    public static void updateReaderHistory(int index, String trans,
            String book, int num, int verseTo) {
        if (index == 0) {
            Sys.instance.reader.setTranslation1(trans);
            BibleInfo temp = Sys.instance.reader.trans1Info;

            // An empty name marks a missing translation, so no separator is shown later.
            LogCenter.trans[0] = (temp == null) ? "" : temp.shortname;
        }

        if (index == 1) {
            Sys.instance.reader.setTranslation2(trans);
            BibleInfo temp = Sys.instance.reader.trans2Info;

            LogCenter.trans[1] = (temp == null) ? "" : temp.shortname;
        }

        LogCenter.book = book;
        LogCenter.chapter = num;
        LogCenter.verseTo = verseTo;
        // Both verse fields take verseTo, so the position becomes a single verse; only the
        // two-argument overload sets a real range.
        LogCenter.verse = verseTo;

        updateReaderInfoDisplay();
    }

    public static void updateReaderHistory(String book, int num, int verseTo) {
        LogCenter.book = book;
        LogCenter.chapter = num;
        LogCenter.verseTo = verseTo;
        LogCenter.verse = verseTo;

        updateReaderInfoDisplay();
    }

    public static void updateReaderHistory(String book, int num) {
        LogCenter.book = book;
        LogCenter.chapter = num;

        updateReaderInfoDisplay();
    }

    public static void updateReaderHistory(int verse, int verseTo) {
        LogCenter.verse = verse;
        LogCenter.verseTo = verseTo;

        updateReaderInfoDisplay();
    }

    public static void updateReaderHistory(int verseTo) {
        LogCenter.verseTo = verseTo;
        LogCenter.verse = verseTo;

        updateReaderInfoDisplay();
    }

    public static void registerActiveStudyNotesPopup(final SNPopup s) {
        if (mActiveSNPopup == null) {
            mActiveSNPopup = s;
        } else {
            // try to prevent concurrency ... not a good idea though
            synchronized (mActiveSNPopup) {
                mActiveSNPopup = s;
            }
        }
    }

    public static void resignActiveStudyNotesPopup(final SNPopup s) {
        if (mActiveSNPopup != null) {
            // try to prevent concurrency ... not a good idea though
            synchronized (mActiveSNPopup) {
                // Clearing only when the same popup resigns stops an older popup from removing a
                // newer one that has registered since.
                if (mActiveSNPopup == s) {
                    mActiveSNPopup = null;
                }
            }
        }
    }

    public static void setupReaderInfoDisplay(TextView... views) {
        int index = 0;
        for (TextView tv : views) {
            // Views beyond the second are ignored.
            if (index == MAX_NUM_OF_VIEWS) {
                break;
            }

            vDisplay[index++] = tv;
        }
    }

    private static void updateReaderInfoDisplay() {
        // This runs before the try block, so the reader gets the position even when a view or
        // translation info is missing and the caught exception skips the labels.
        Sys.instance.reader.update(book, chapter, verse);

        try {
            String spot = "";
            if (!trans[0].equals("") && !trans[1].equals("")) {
                // With names "kjv" and "" there is no separator and the label reads "KJV"; with
                // both names present, " / " or " | " goes between them, depending on updown.
                spot = Sys.instance.reader.updown ? " / " : " | ";
            }

            String t = (trans[0] + spot + trans[1]).toUpperCase();
            // For chapter 3 and verse 16 the label is the book's short name from the first
            // translation followed by " 3:16".
            String b = Sys.instance.reader.trans1Info.getShortBookName(book)
                    + " " + chapter + ":" + verse;

            vDisplay[0].setText(t);
            vDisplay[1].setText(b);

            // The popup gets the position as strings, including the verse range end.
            if (mActiveSNPopup != null) {
                mActiveSNPopup.init(book, String.valueOf(chapter),
                        String.valueOf(verse), String.valueOf(verseTo));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignore for now
        } catch (NullPointerException e) {

        }
    }

    public static void updateZoom(float zoom) {
        Sys.instance.reader.zoom = zoom;

        if (mActiveSNPopup != null) {
            mActiveSNPopup.onZoom(zoom);
        }
    }

    public static boolean hasActiveStudyNotes() {
        return mActiveSNPopup != null;
    }

}
