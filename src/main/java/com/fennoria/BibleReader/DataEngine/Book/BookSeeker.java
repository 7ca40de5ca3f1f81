/*
 * Searches one book of an opened translation for a key in a background AsyncTask. The task takes
 * an offset from the book's chapter-0 contents row, reads the book text with it, and collects
 * every case-insensitive match position. It then asks the database which content rows cover those
 * positions, 100 positions per query. Each covered row becomes a SearchResult whose text has the
 * matches wrapped in highlight markup. On the UI thread, status is set to OK or NG and the shared
 * results list is passed to the registered callback; the list is cleared at the start of each
 * task.
 */
package com.fennoria.BibleReader.DataEngine.Book;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import com.fennoria.BibleReader.System.XZip2Connector;

import java.util.ArrayList;

public class BookSeeker {
	// Search Result Container
	public class SearchResult {
		public String book;
		public int chapter;
		public int verse;
		public String verseText;
		public String content;

		/**
		 * verseText is the verse number, or a range when vt differs: v=4 and vt=6 give "4-6".
		 */
		public SearchResult(String b, int ch, int v, int vt, String c) {
			book = b;
			chapter = ch;
			verse = v;
			verseText = Integer.toString(v);
			if (v != vt)
				verseText += "-" + Integer.toString(vt);
			content = c;
		}
	}

	// search task states
	public static final int IDLE = 0;
	public static final int RUN = 1;
	/**
	 * NG marks a task that returned false (no contents row, missing columns or no book text); OK
	 * marks one that completed, even with no matches.
	 */
	public static final int NG = 2;
	public static final int OK = 3;
	public static final String SEEK_HIGHLIGHT = "red";

	// Internal members
	private BibleBook bible;
	private BookDatabase mBookDatabase;
	private String workDirectory;
	private String biblePrefix = null;
	/**
	 * Column indexes cached by prepare for the cursor currently being read.
	 */
	private int i_chapter;
	private int i_verse;
	private int i_verseto;
	private int i_offset;
	private int i_count;
	private int i_start;
	private int i_end;
	// search result
	public ArrayList<SearchResult> results = new ArrayList<SearchResult>();
	public int status = IDLE;
	// Search Task Callback
	private SearchResultReady mCallback;

	public BookSeeker(BibleBook b) {
		bible = b;
		mBookDatabase = b.dbase;
		workDirectory = b.folder;
		biblePrefix = b.translation;
	}

	/**
	 * Detaches the callback and drops all references; openBook and postDestroy call this right
	 * before closing the book.
	 */
	public void resign() {
		mCallback = null;
		reset();
		bible = null;
		mBookDatabase = null;
		workDirectory = null;
		biblePrefix = null;
		results = null;
		System.gc();
	}

	public void reset() {
		results.clear();
		status = IDLE;
	}

	/**
	 * Caches the column indexes and returns false if any required column is missing, so callers
	 * can skip that cursor.
	 */
	public boolean prepare(Cursor cursor) {
		try {
			i_chapter = cursor.getColumnIndexOrThrow("chapter");
			i_verse = cursor.getColumnIndexOrThrow("verse");
			i_verseto = cursor.getColumnIndexOrThrow("verseto");
			i_offset = cursor.getColumnIndexOrThrow("offset");
			i_count = cursor.getColumnIndexOrThrow("count");
			i_start = cursor.getColumnIndexOrThrow("start");
			i_end = cursor.getColumnIndexOrThrow("end");
		} catch (IllegalArgumentException e) {
			return false;
		}
		return true;
	}

	public void search(String book, String key) {
		status = RUN;
		new SearchTask().executeTask(book, key);
	}

	private class SearchTask extends AsyncTask<String, Boolean, Boolean> {
		public AsyncTask<String, Boolean, Boolean> executeTask(String... params) {
			// Since Honeycomb, execute runs tasks one after another, so the thread pool executor
			// is requested explicitly to keep parallel execution.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				return super.execute(params);
			} else {
				return super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			results.clear();
			return searchInBackground(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread, so the callback may touch views.
			status = result ? OK : NG;
			mCallback.onNewSearchResultFound(results);
		}
		
		public boolean searchInBackground(String book, String key) {
			int offset;
			Cursor cursor;
			ArrayList<Integer> offsets = new ArrayList<Integer>();
			String bookText, searchKey = key.toLowerCase();
			synchronized (this) {
				// Chapter 0 of the book supplies the offset passed as the last argument when the
				// book text is read below.
				cursor = mBookDatabase.queryContentsItemByBookAndChapter(book, 0);
				if (cursor == null)
					return false;
				if (cursor.getCount() >= 1 && prepare(cursor)) {
					cursor.moveToFirst();
					offset = (int) cursor.getLong(i_offset);
					cursor.close();
				} else {
					cursor.close();
					return false;
				}
			}
			bookText = XZip2Connector.getStringWithUnZipDecryption(workDirectory + "/" + biblePrefix + "."
					+ book.toLowerCase() + ".book", bible.getKey(), 0, offset);
			if (bookText == null)
				return false;
			
			// get offsets
			int id, lastStartPosition = -1;
			try {
				String target = bookText.toLowerCase();
				id = -1; 
				// Searching again from id+1 also finds overlapping matches: "aa" in "aaa" gives 0
				// and 1. An empty key yields no offsets.
				while (searchKey.length() > 0 && (id = target.indexOf(searchKey, id+1)) != -1)
					offsets.add(id);
			} catch (StringIndexOutOfBoundsException e) { }
			
			// search further only when offset is not empty
			if (!offsets.isEmpty()) {
				// fetch rows w.r.t to offsets
				int index = 0;
				int step = 100;
				// Offsets are queried in slices of step: with 250 offsets the queries start at
				// indexes 0, 100 and 200.
				while (index < offsets.size()) {
					cursor = mBookDatabase.queryContentsItemBySearchOffset(book, offsets, index, step);
					if (prepare(cursor)) {
						cursor.moveToFirst();
						do {
							int startPosition = cursor.getInt(i_start);
							// Several matches inside one passage return rows with the same start,
							// so only the first of consecutive equal rows is kept.
							if (startPosition != lastStartPosition) // prevent adding duplicate record to the result
								results.add(new SearchResult(book, cursor.getInt(i_chapter), cursor.getInt(i_verse),
										cursor.getInt(i_verseto), replaceIgnoredCase(bookText.substring(
											startPosition, cursor.getInt(i_end)), searchKey, "<font color="
											+ "\"" + SEEK_HIGHLIGHT + "\"" + "><b>", "</b></font>")));
							lastStartPosition = startPosition;
						} while (cursor.moveToNext());
					}
					cursor.close();
					index += step;
				}
				System.gc();
			}
			// Returns true even when there were no matches, so the caller still moves on.
			return true;
		}
	}

	/**
	 * Wraps every case-insensitive occurrence of key in original with front and after.
	 * @return string built
	 */
	private String replaceIgnoredCase(String original, String key, String front, String after) {
		StringBuilder org = new StringBuilder(original);
		String origin = original.toLowerCase();
		String find = key.toLowerCase();
		int present = -1; 
		int size = find.length();
		int start = 0;
		int added = front.length() + after.length();
		
		// so long found
		while ((present = origin.indexOf(find, present < 0 ? 0 : present+size)) != -1) {
			// The closing tag is inserted first so that the position for the opening tag stays
			// valid.
			org = org.insert((start+present) + size, after);
			org = org.insert((start+present), front);
			start += added;
		}
		return org.toString();
	}

	// SearchResultReady interface
	public interface SearchResultReady {
		public void onNewSearchResultFound(ArrayList<SearchResult> ret);
	}

	public synchronized void setResultReadyCallback(SearchResultReady callback) {
		mCallback = callback;
	}
}
