/*
 * A ContentProvider that gives the system search box dictionary suggestions. query() matches the
 * URI, takes the last path segment as the lowercase search term and hands it to
 * DictDatabase.suggest(). Each returned row becomes a suggestion whose first text and intent data
 * are the key, and whose second text is the dictionary's short name or the number of records
 * found. Insert, delete and update throw, and shortcut refresh returns null.
 */
package com.fennoria.BibleReader.DataEngine.Dictionary;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.Sys;

public class DictionaryProvider extends ContentProvider {

    public static String AUTHORITY = "com.fennoria.BibleReader.DictSearchProvider";

    private static final int SEARCH_SUGGEST = 0;
    private static final int SHORTCUT_REFRESH = 1;

    private static final UriMatcher sURIMatcher = buildUriMatcher();

    private static final String[] COLUMNS = { "_id", 
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2, 
        SearchManager.SUGGEST_COLUMN_INTENT_DATA,
    };

    /**
     * Each path is registered with and without a trailing term segment, so requests with no term
     * still match.
     */
    private static UriMatcher buildUriMatcher() {
    	
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
        matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The term comes only from the URI path, so any selection, arguments or sort order are
        // refused.
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for " + uri);
        }

        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                // ".../search_suggest_query/grace" has the segments search_suggest_query and
                // grace, so the term is "grace"; with one segment the term is null.
                String query = (uri.getPathSegments().size() > 1)
                        ? uri.getLastPathSegment().toLowerCase()
                        : null;
                return getSuggestions(query, projection);
            case SHORTCUT_REFRESH:
                String shortcutId = (uri.getPathSegments().size() > 1)
                        ? uri.getLastPathSegment()
                        : null;
                return refreshShortcut(shortcutId, projection);
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }
    
    private Cursor getSuggestions(String query, String[] projection) {
        
    	if (query == null) {
            query = "";
        }

        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        
        DictDatabase db = DictDatabase.getInstance();
        // A blank term, or one made only of % (the LIKE wildcard that would match every key),
        // returns a single blank row without querying.
        if (query.trim().equals("") || query.trim().replace("%","").equals("")) {
        	cursor.addRow(new Object[] { 1, " "," ", ""});
        	return cursor;
        }
        
        Cursor indices = db.suggest(query);
        // Null when no dictionary is attached or a newer suggest() call has taken over.
        if (indices == null){
        	return null;
        }
        
        int key_col = indices.getColumnIndexOrThrow(DictDatabase.INDEX_KEY_PREFIX);
        // This column exists only because suggest() rewrites the statement.
        int count_col = indices.getColumnIndexOrThrow("count(*)");
        
        int numOfRecord = indices.getCount();
        
        if (numOfRecord < 1) {
            // No matches give one row that reads as a no-suggestion notice.
            cursor.addRow(new Object[] { 1, " ", "<" + Sys.d.str(R.string.no_suggestion) + ">", "" });
            indices.close();
            return cursor;
        }

        indices.moveToFirst();
        int id = 0;
        do {
            // Column 0 holds the dictionary id, just as ResultItem reads it.
            String dictionaryId = indices.getString(0);
            String shortname = db.getShortnameofDictionary(dictionaryId);
            String text = indices.getString(key_col);
            int count = indices.getInt(count_col);

            // Rows whose dictionary id has no resource are left out; id is raised only for added
            // rows, so ids stay consecutive.
            if (shortname != null) {
                cursor.addRow(new Object[] {
                        id++,text,
                        (count == 1) ? "  "+shortname : String.format("  found %d records in dictionaries.", count),
                        text 
                });
            }
        } while (indices.moveToNext());

        indices.close();
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Uses the same URI matcher as query(), so a URI query() would reject is rejected here
        // too.
        switch (sURIMatcher.match(uri)) {
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case SHORTCUT_REFRESH:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    // UnsupportedOperations =====================================================================
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    
    // Shortcut refresh is not supported.
    private Cursor refreshShortcut(String shortcutId, String[] projection) {
    	return null;
    }
    
}
