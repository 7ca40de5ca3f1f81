package com.fennoria.BibleReader.System;

import com.google.android.gms.common.util.ArrayUtils;

public class StudyNotesInfo extends AssociatedInfo implements ShowOnValidBooks {
    private String[] validBooks = new String[0];

    public StudyNotesInfo(String id) {
        super(id);
        type = BaseInfo.STUDY_NOTES;
    }

    /* support of marking as only showing on book sectioned content */
    @Override
    public void setValidBooks(String attrValue) {
        // "Gen; Exo" gives {"gen","exo"}. Null keeps the previous list. An empty string gives one
        // empty entry, which no named book matches.
        if(attrValue != null) {
            attrValue = attrValue.replace(" ", "").toLowerCase().trim();
            validBooks = attrValue.split(";");
        }
    }

    /* provide info to Reader Activities whether to show it or not */
    @Override
    public boolean hasContentAtBook(String book) {
        // An empty list or a null book means show on every book.
        if(validBooks.length == 0 || book == null)
            return true;

        return ArrayUtils.contains(validBooks, book.toLowerCase());
    }
}
