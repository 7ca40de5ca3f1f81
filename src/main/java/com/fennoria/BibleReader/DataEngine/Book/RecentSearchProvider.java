/*
 * Stores recent search queries for the system search UI in query-only mode under AUTHORITY; the
 * search controller saves each submitted query with this same authority and mode.
 */
package com.fennoria.BibleReader.DataEngine.Book;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSearchProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.fennoria.BibleReader.RecentSearchProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public RecentSearchProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
