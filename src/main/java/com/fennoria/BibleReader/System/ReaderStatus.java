/*
 * Holds the reader's position and display settings and resolves chosen translation ids to
 * BibleInfo entries from Sys.d.bibleResources. Those resolved entries drive setBookIndex,
 * setToDefault and getSwitches. They are transient, so after deserialization restoreInfo must run
 * to look them up again.
 */
package com.fennoria.BibleReader.System;

import com.fennoria.BibleReader.Common.Tools.Cat;

import java.io.Serializable;
import java.util.ArrayList;

public class ReaderStatus implements Serializable
{
    private static final long serialVersionUID = 8178600249399316659L;

    public String translation1;     // primary translation id
    public String translation2;     // secondary translation id (optional)
    public String book;             // current showing book
    public int chapter;             // current showing chapter
    public int verse;               // current showing verse
    public int pos;
    public boolean updown;          // parallel mode, default left and right (false)
    public boolean paragraph;       // view mode
    public float zoom;              // default (0)
    public boolean isActive = false;

    /* these fields are renewed through setTranslation1/setTranslation2 */
    public transient BibleInfo trans1Info;
    public transient BibleInfo trans2Info;

    @Override
    public ReaderStatus clone() {
        Cat.v("ReaderStatus", "clone trans1=" + translation1);

        ReaderStatus nrs = new ReaderStatus();
        nrs.translation1 = this.translation1;
        nrs.translation2 = this.translation2;
        nrs.book = this.book;
        nrs.pos = this.pos;
        nrs.updown = this.updown;
        nrs.paragraph = this.paragraph;
        nrs.zoom = this.zoom;
        nrs.chapter = this.chapter;
        nrs.verse = this.verse;
        nrs.isActive = this.isActive;

        // The copy shares the same BibleInfo objects instead of looking them up again.
        nrs.trans1Info = this.trans1Info;
        nrs.trans2Info = this.trans2Info;

        return nrs;
    }

    /**
     * Re-resolves both BibleInfo fields from the stored ids, since transient fields come back null
     * after deserialization.
     */
    public void restoreInfo() {
        this.setTranslation1(this.translation1);
        this.setTranslation2(this.translation2);
    }

    public synchronized void update(String b, int c, int v) {
        book = b;
        chapter = c;
        verse = v;
    }

    public void updateZoom(float z) {
        zoom = z;
    }

    public void setParallelMode(boolean updown)
    {
        this.updown = updown;
    }

    public void setViewMode(boolean paragraph)
    {
        this.paragraph = paragraph;
    }

    public BibleInfo setTranslation1(String t)
    {
        translation1 = t;
        if(translation1 == null)
            trans1Info = null;
        else
            trans1Info = getBibleInfo(translation1);
        return trans1Info;
    }

    public BibleInfo setTranslation2(String t)
    {
        translation2 = t;
        if(translation2 == null)
            trans2Info = null;
        else
            trans2Info = getBibleInfo(translation2);
        return trans2Info;
    }

    public String getPrimaryBookIndex() {
        return translation1 + "." + book + "." + chapter + "." + verse;
    }

    /**
     * Expects three dot-separated fields, book.chapter.verse, with no translation prefix; any
     * other count returns false with nothing changed, as does having neither translation resolved.
     */
    public boolean setBookIndex(String bookIndex) {
        String[] fields = bookIndex.split("\\.");
        if(fields.length != 3)
                return false;

        boolean valid = true;
        int chapter = 0;
        int verse = 1;

        try{chapter = Integer.parseInt(fields[1]);}catch(NumberFormatException ne){}

        if(trans1Info == null && trans2Info == null)
            return false;

        // The chapter is capped by each present translation's last chapter, so "rev.30.1" against
        // a last chapter of 22 lands on 22, and a book with no content (last chapter 0) or an
        // unparsable chapter ends at 0.
        if(trans1Info != null)
            chapter = Math.min(trans1Info.getLastChapter(fields[0]), chapter);

        if(trans2Info != null)
            chapter = Math.min(trans2Info.getLastChapter(fields[0]), chapter);

        // Chapter 0 means no usable chapter, so the position moves to the default book and false
        // is returned.
        if(chapter == 0) {
            setToDefault();
            valid = false;

        } else {
            try {
                // A verse range such as "5-7" keeps only its start, 5; an unparsable verse stays
                // at 1.
                int idx = fields[2].indexOf('-');
                if (idx > 0) {
                    fields[2] = fields[2].substring(0, idx);
                }
                verse = Integer.parseInt(fields[2]);
            } catch (NumberFormatException ne) {/* defaults to 1 */}

            book = fields[0];
            this.chapter = chapter;
            this.verse = verse;
        }
        return valid;
    }

    /**
     * Moves to chapter 1 verse 1 of the first default key that no present translation reports as
     * empty; an absent translation counts as -1 and never rejects a key. If no key qualifies, or
     * neither translation is resolved, the position stays.
     */
    public void setToDefault() {
        String[] defaultKeys = Sys.d.getDefaultKeys();

        if(trans1Info == null && trans2Info == null)
            return;

        for(int i = 0; i < defaultKeys.length; i++) {
            String key = defaultKeys[i];
            int c1 = (trans1Info == null) ? -1 : trans1Info.getLastChapter(key);
            int c2 = (trans2Info == null) ? -1 : trans2Info.getLastChapter(key);
            if(c1 != 0 && c2 != 0) {
                book = key;
                chapter = 1;
                verse = 1;
                return;
            }
        }
    }

    /* get the valid book descriptor among public bible list */
    private BibleInfo getBibleInfo(String id)
    {
        // Linear search by id; gives null when the list is missing or no entry matches.
        ArrayList<BibleInfo> bibleList = Sys.d.bibleResources;
        if(bibleList == null)
            return null;

        for(BibleInfo bi : bibleList)
            if(bi.id.equals(id))
                return bi;

        return null;
    }

    /**
     * Without a primary translation the switches come from the secondary alone, which may be null;
     * otherwise the primary's are merged with the secondary's.
     */
    public FunctionSwitches getSwitches() {
        if(trans1Info == null)
            return new FunctionSwitches(trans2Info);
        else
            return trans1Info.switchesUnion(trans2Info);
    }
}
