package com.fennoria.BibleReader.System;

/**
 * Lets a resource state which books it covers, so readers can hide it elsewhere.
 */
public interface ShowOnValidBooks {
    /* support of marking as only showing on book sectioned content */
    public void setValidBooks(String attrValue);

    /* provide info to Reader Activities whether to show it or not */
    public boolean hasContentAtBook(String book);
}
