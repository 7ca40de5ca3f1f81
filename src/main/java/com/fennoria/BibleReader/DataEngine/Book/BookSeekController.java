/*
 * Runs a text search over a range of books in one Bible translation and shows the matches in a
 * single list view, which switches between a range-selection adapter and a result adapter. A
 * search intent opens the translation and resolves the chosen start and end books to indexes. It
 * then searches one book at a time: each finished background search appends its results through
 * ResultAdapter.onNewSearchResultFound, which calls search() again for the next book until the end
 * index is passed. mSearchInProgress and mEndFlag coordinate teardown, so if the activity is
 * destroyed mid-search, closing the book waits until the chain stops. Tapping a result opens that
 * verse in the reader.
 */
package com.fennoria.BibleReader.DataEngine.Book;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Common.Tools.Html;
import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.Setting.RangeSelector;
import com.fennoria.BibleReader.Setting.RangeSelector.Delegate;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.DisplayText;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eazi.EZActivity;

import java.util.ArrayList;

public class BookSeekController extends EZActivity implements OnClickListener, Delegate {
	private ListView mList;
	private RangeSelector mRange;
	private ProgressBar mProgress;
	private ImageView mKeyLeft;
	private ImageView mKeyRight;
	/**
	 * True while the list shows the range selector and false while it shows results; onBackPressed
	 * branches on it.
	 */
	private boolean mSetup;
	private BibleBook mBible;
	private String mKey;
	private ResultAdapter mResult;
	private BookSeeker mSeeker;
	/**
	 * Index into mBible.bookName of the next book to search; search() advances it after starting
	 * each book.
	 */
	private int mSearchIndex;
	/**
	 * Last book index to search, inclusive.
	 */
	private int mSearchEnd;
	/**
	 * Set by each search() call and cleared only when the range is exhausted; read in onDestroy to
	 * decide who releases the book.
	 */
	private boolean mSearchInProgress;
	/**
	 * Set once the system search UI has been requested, so that this instance finishes when it is
	 * restarted afterwards.
	 */
	private boolean mFinishOnRestart;
	/**
	 * Set in onDestroy; tells search() to stop the chain and release the book.
	 */
	private boolean mEndFlag;

	public BookSeekController() {
		super();
		mFinishOnRestart = false;
		mSetup = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Sys.init(this);
		setContentView(R.layout.ed_seek_main);
		mSearchInProgress = false;
		mEndFlag = false;
		mList = (ListView) findViewById(R.id.list);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mKeyLeft = (ImageView) findViewById(R.id.ed_seek_key1);
		mKeyLeft.setImageResource(R.drawable.edb_setup_button);
		mKeyLeft.setOnClickListener(this);
		mKeyRight = (ImageView) findViewById(R.id.ed_seek_key3);
		mKeyRight.setImageResource(R.drawable.edb_search_button);
		mKeyRight.setOnClickListener(this);
		// The launch intent is handled like a later one: a search intent starts searching at once,
		// and anything else shows the range selector.
		onNewIntent(getIntent());
	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (mFinishOnRestart)
			finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
	}

	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		// If a search is still running, postDestroy is left to search() when the current book
		// reports back; the synchronized method and block keep this check and the flag update from
		// interleaving.
		mEndFlag = true;
		if (!mSearchInProgress)
			postDestroy();
	}

	@Override
	public void onBackPressed() {
		if (mSetup) {
			// The range selector gets the back press first. If it does not use it, the activity
			// leaves when there is nothing to go back to (no search yet, or a search that is not
			// running and has no results); otherwise it switches back to the results.
			if (!mRange.onBackPressed())
				if (mSeeker == null || mResult == null || (mSeeker.status != BookSeeker.RUN && mResult.getCount() == 0))
					super.onBackPressed();
				else
					showResultAdapter();
		} else {
			// Clearing the translation makes initRangeAdapter fall back to the reader's first
			// translation next time.
			Sys.d.seeker.translation = null;
			super.onBackPressed();
		}
	}

	private void postDestroy() {
		// mSeeker is created together with mBible in openBook, so it is set whenever mBible is.
		if (mBible != null) {
			mSeeker.resign();
			mBible.close();
		}
	}

	private void initRangeAdapter() {
		mRange = new RangeSelector(this, 1102);
		mRange.setDelegate(this);
		if (Sys.d.seeker.translation == null) {
			Sys.d.seeker.setTranslation(Sys.d.reader.translation1);
		}
		mRange.initSelection(Sys.d.seeker.translation, Sys.d.seeker.startBook, Sys.d.seeker.endBook, null, null);
	}

	private void openBook() {
		if (mBible != null) {
			// The open book is reused when the selected translation matches; otherwise the old
			// seeker and book are released before a new pair is opened.
			if (mBible.translation.equals(Sys.d.seeker.translation))
				return;
			mSeeker.resign();
			mBible.close();
		}
		mBible = new BibleBook(this);
		mBible.open(Sys.d.seeker.translation);
		mSeeker = new BookSeeker(mBible);
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			initRangeAdapter();
			String key = intent.getStringExtra(SearchManager.QUERY);
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, RecentSearchProvider.AUTHORITY,
					RecentSearchProvider.MODE);
			suggestions.saveRecentQuery(key, null);
			searchBible(key);
		}  else {
			Sys.d.seeker.update(Sys.d.reader.translation1, "Gen", "Rev");
			initRangeAdapter();
			showRangeAdapter();
		}
	}

	private void searchBible(String key) {
		openBook();
		int end, start;
		// This holds the last index of bookName, not a chapter count.
		int chapters = mBible.bookName.length - 1;
		end = start = chapters;
		// Both scans run backwards from the last book, and a name that is not found leaves its
		// index at -1.
		while (start >= 0 && !mBible.bookName[start].equals(Sys.d.seeker.startBook))
			start--;
		while (end >= 0 && !mBible.bookName[end].equals(Sys.d.seeker.endBook))
			end--;
		// Nothing is searched if neither name matches, or if both match with the end before the
		// start. A missing start becomes the first book and a missing end the last: with 66 names,
		// start "Exo" found at 1 and no end found gives the range 1..65.
		if ((end < 0) && start < 0)
			return;
		else if (end >= 0 && end < start)
			return;
		end = (end >= 0 ? end : chapters);
		start = (start < 0 ? 0 : start);
		mSearchIndex = start;
		mSearchEnd = end;
		mKey = key;
		// A fresh adapter is registered as the seeker callback before reset, so every result of
		// this search lands in it.
		mResult = new ResultAdapter();
		mSeeker.setResultReadyCallback(mResult);
		mSeeker.reset();
		mList.setAdapter(mResult);
		mList.setOnItemClickListener(mResult);
		// The buttons stay hidden and the progress bar stays shown until search() passes the end
		// of the range.
		mKeyLeft.setVisibility(View.GONE);
		mKeyRight.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
		search();
	}

	private void search() {
		mSearchInProgress = true;
		// Reached when the range is exhausted or the activity was destroyed. Under the activity
		// lock it either releases the book or reports that nothing was found.
		if (mSearchIndex > mSearchEnd || mEndFlag) {
			mKeyLeft.setVisibility(View.VISIBLE);
			mKeyRight.setVisibility(View.VISIBLE);
			mProgress.setVisibility(View.GONE);
			synchronized (BookSeekController.this) {
				mSearchInProgress = false;
				if (mEndFlag)
					postDestroy();
				else if (mResult.getCount() < 1) {
					Alert.box(this, R.string.ed_seek_title, R.string.ed_seek_no_verse_found, null);
				}
			}
			return;
		} else {
			Cat.v("BookSeekController", "next search is " + mBible.bookName[mSearchIndex]);
			// Starts a background search of one book; its completion calls onNewSearchResultFound,
			// which re-enters this method for the next index.
			mSeeker.search(mBible.bookName[mSearchIndex], mKey);
			mSearchIndex += 1;
		}
	}

	private void callBible(String book, int chapter, int verse) {
		Cat.v("BookSeekController", "Book=" + book + ", Chapter=" + chapter + ", Verse=" + verse);
		// The reference is built as book.chapter.verse, for example "Gen.1.3".
		Module.callBibleFull(this, mBible.translation, null, book + "." + chapter + "." + verse);
		Module.runQueue(this);
	}

	private void showResultAdapter() {
		mSetup = false;
		mRange.getSelection();
		mKeyLeft.setVisibility(View.VISIBLE);
		mList.setAdapter(mResult);
		mList.setOnItemClickListener(mResult);
	}

	private void showRangeAdapter() {
		mSetup = true;
		mKeyLeft.setVisibility(View.GONE);
		mList.setAdapter(mRange);
		mList.setOnItemClickListener(mRange);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ed_seek_key1) {
			showRangeAdapter();
		} else if (id == R.id.ed_seek_key3) {
			if (mRange != null)
				mRange.getSelection();
			// The search UI is requested only when the stored selection reports that the
			// translation or chapter exists.
			if (!Sys.d.seeker.exist)
				Toast.makeText(this, Sys.d.str(R.string.ed_no_trans_or_chapter), Toast.LENGTH_SHORT).show();
			else {
				onSearchRequested();
				mFinishOnRestart = true;
			}
		}
	}

	class ResultAdapter extends BaseAdapter implements OnItemClickListener, BookSeeker.SearchResultReady {
		/**
		 * Gathers results across all books of one search, in the order each book completes.
		 */
		private final ArrayList<BookSeeker.SearchResult> results;
		private final LayoutInflater mInflater;

		public ResultAdapter() {
			results = new ArrayList<BookSeeker.SearchResult>();
			mInflater = (LayoutInflater) BookSeekController.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null)
				view = createView(parent);
			else
				view = convertView;
			bindView(view, results.get(position));
			return view;
		}

		private View createView(ViewGroup parent) {
			View view;
			view = mInflater.inflate(android.R.layout.two_line_list_item, null, false);
			// The padding unit is 2dp in pixels, so text1 gets 10dp on the sides and 2dp above and
			// below, and text2 gets a 14dp left indent.
			int pad = (int) (2 * Sys.d.density());
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			tv.setTypeface(Sys.d.typeface());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			tv.setPadding(pad * 5, pad, pad * 5, pad);
			tv = (TextView) view.findViewById(android.R.id.text2);
			tv.setTypeface(Sys.d.typeface());
			tv.setPadding(pad * 7, 0, pad * 5, pad);
			return view;
		}

		private void bindView(View view, BookSeeker.SearchResult result) {
			TextView tv = ((TextView) view.findViewById(android.R.id.text1));
			// The heading combines translation, book, chapter and verse label ("3", or "3-5" for a
			// range) and is rendered by DisplayText.
			String verseText = DisplayText.bible(mBible.translation + "." + result.book + "."
					+ result.chapter + "." + result.verseText, false);
			tv.setText(Html.fromHtml("<b>" + verseText + "</b>"));
			((TextView) view.findViewById(android.R.id.text2)).setText(Html.fromHtml(result.content));
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BookSeeker.SearchResult result = results.get(position);
			callBible(result.book, result.chapter, result.verse);
		}

		@Override
		public void onNewSearchResultFound(ArrayList<BookSeeker.SearchResult> ret) {
			// Appends one book's batch, refreshes the list, then chains the search of the next
			// book.
			results.addAll(ret);
			notifyDataSetChanged();
			search();
		}
	}

	// Delegate Implementation
	@Override
	public void onPageSwitch(boolean up) {
	}

	@Override
	public void onSelected(String trans, String startKey, String endKey, Time dateFrom, Time dateTo) {
		Cat.v("BookSeekController", "trans=" + trans + ", startkey=" + startKey + ", endkey=" + endKey);
		// Null arguments keep the stored book range, and a null translation falls back to the
		// reader's first translation.
		if (trans == null)
			trans = Sys.d.reader.translation1;
		if (startKey == null)
			startKey = Sys.d.seeker.startBook;
		if (endKey == null)
			endKey = Sys.d.seeker.endBook;
		Sys.d.seeker.update(trans, startKey, endKey);
	}

	@Override
	public void onRequestDialog() {
		showDialog(0);
	}
}
