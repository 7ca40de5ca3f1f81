/*
 * Keeps one shared ActiveListAdapter: getInstance() builds it on the first call and afterwards
 * returns that instance, ignoring any context and list passed later.
 */
package com.fennoria.BibleReader.Storage;

import android.content.Context;

public class SingleActiveListAdapter extends ActiveListAdapter {
    private static SingleActiveListAdapter sAdapter = null;

    public static SingleActiveListAdapter getInstance(Context context, ActiveList activeList) {
        if (sAdapter == null) {
            sAdapter = new SingleActiveListAdapter(context, activeList);
        }
        return sAdapter;
    }

    public SingleActiveListAdapter(Context context, ActiveList aList) {
        super(context, aList);
    }
}
