/*
 * Tracks a search scope of one translation and a start and end book. update() resolves the
 * translation first and narrows the range only if it was found; otherwise the previous books
 * remain.
 */
package com.fennoria.BibleReader.System;

public class SeekerStatus
{
    public String translation;      // current selected translation
    public String startBook;        // current selected book
    public String endBook;          // default is the last book with content
    public boolean exist = false;

    public synchronized void update(String t, String s, String e) {
        BibleInfo bi = setTranslation(t);

        if(!exist)
            return;

        setRange(bi, s, e);
    }

    public BibleInfo setTranslation(String t)
    {
        exist = false;

        translation = t;
        for(BibleInfo bi : Sys.d.bibleResources)
        {
            if(bi.id.equals(t))
            {
                exist = true;
                return bi;
            }
        }

        return null;
    }

    /**
     * Walks the default keys in order; a requested bound naming a key whose last chapter is 0 is
     * dropped, and null bounds fall back to the first and last keys with content. For example,
     * start "gen" on a translation lacking it becomes its first book with content.
     */
    private void setRange(BibleInfo bi, String s, String e)
    {
        String[] defaultKeys = Sys.d.getDefaultKeys();
        String sbook = null;
        String ebook = null;

        for(String key : defaultKeys)
        {
            if(bi.getLastChapter(key) == 0) {
                if(s != null && s.equals(key))
                    s = null;
                if(e != null && e.equals(key))
                    e = null;
            } else {
                if(sbook == null)
                    sbook = key;
                ebook = key;
            }
        }

        if(s == null)
            startBook = sbook;
        else
            startBook = s;

        if(e == null)
            endBook = ebook;
        else
            endBook = e;
    }
}
