/*
 * Drives a list where the user picks a translation, a start and end book or chapter, and a start
 * and end date. RangeSelector is both the adapter and the click listener. It hands counts, row
 * binding and taps to the current MenuPage. MainMenu is the root page and holds every chosen
 * value. After each tap, the value of the page just left is read with getSelection and passed to
 * the next page's setSelection, or back to MainMenu, which runs the range checks before storing
 * it. Date rows ask the Delegate to open a dialog built by onCreateDatePickerDialog.
 */
package com.fennoria.BibleReader.Setting;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.BibleInfo;
import com.fennoria.BibleReader.System.DisplayText;
import com.fennoria.BibleReader.System.Sys;

import java.util.ArrayList;

/**
 * The range mode given to the constructor fixes how many main rows are shown: 1, 3 or 5.
 */
public class RangeSelector extends BaseAdapter implements AdapterView.OnItemClickListener{
	/* RangeMode */
	public final static int SELECT_TRANSLATION_ONLY = 1100;
	/**
	 * Shows the translation and both book rows; book pages stop at the book and ask for no
	 * chapter.
	 */
	public final static int SELECT_BIBLE_ONLY = 1102;
	/**
	 * Shows all five rows, and a chapter page follows each book choice.
	 */
	public final static int SELECT_ALL = 1103;
	
	/**
	 * Applied to the second line, which shows the value already stored for a main row.
	 */
	private final int SELECTED_TEXT_COLOR = 0xFF0000FF;
	
	/**
	 * Row positions on the main menu, also used as MainMenu.mSelected and as the who argument of
	 * the checks. showAlert adds the row to BASE_INDEX to pick its message, so the message array
	 * must follow this row order.
	 */
	private final int BASE_INDEX = 0, TRANSLATION = 0, 
						STARTBOOK = 1, ENDBOOK = 2, STARTDATE = 3,
						ENDDATE  = 4;
	/**
	 * Lies outside the row range, so getSelection(int) takes it as a request to report every value
	 * to the delegate.
	 */
	private final int ALLDATA = 1000;
	
	private Context mContext;
	private final int mRangeMode;
	private MainMenu mMenu;
	private MenuPage mCurrentPage = null;
	private final LayoutInflater mInflater;

	/**
	 * Tapping a date row calls the delegate with no null check, so setDelegate must run before the
	 * user can tap.
	 */
	public RangeSelector(Context context, int range_mode) {
		super();
		mRangeMode = range_mode;
		mMenu = new MainMenu(range_mode);
		mCurrentPage = mMenu;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}
	
	/**
	 * Seeds MainMenu directly and skips the range checks; a null leaves that row blank.
	 */
	public void initSelection(String translation, String startBook, String endBook, Time startDate, Time endDate){
		mMenu.setSelection(translation, startBook, endBook, startDate, endDate);
	}
	
	public void setDelegate(Delegate d){
		mMenu.setDelegate(d);
	}
	
	@Override
	public int getCount() {
		return mCurrentPage.getCount();
	}

	/**
	 * The current page sets or hides every text it uses, so a view built for one page can be
	 * recycled for another.
	 */
	@Override
	public View getView(int position, View cv, ViewGroup parent) {
		TwoLineListItem two_line = null;
		if(cv != null){
			two_line = (TwoLineListItem)cv;
		}else{
			two_line = createView(parent);
		}
		
		return mCurrentPage.bindView(two_line, position);
	}
	
	/**
	 * Styling is applied once per new view; pages only change text and visibility. The left
	 * padding is 7 times the density, e.g. 14 pixels at density 2.
	 */
	private TwoLineListItem createView(ViewGroup parent){
		TwoLineListItem two_line = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		two_line.getText1().setTypeface(Sys.d.typeface());
		two_line.getText1().setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
		two_line.getText2().setMaxLines(2);
		two_line.getText2().setPadding((int)(7*Sys.d.density()), 0, 0, 0);
		two_line.getText2().setEllipsize(TextUtils.TruncateAt.END);
		two_line.getText2().setTextColor(SELECTED_TEXT_COLOR);
		
		return two_line;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The page records the tapped row first, so its getSelection and getNextPage below reflect
		// this tap.
		mCurrentPage.onItemClick(parent, view, position, id);
		
		// The value is read from the page being left and handed to the page being entered. A null
		// next page means going back to the main menu, which then stores the value under the row
		// it last had tapped. A tap that stays on the main menu stores nothing.
		String selected = mCurrentPage.getSelection();
		// Taken before switching, since the check below needs to know which page the tap came
		// from.
		boolean fromMenu = mCurrentPage.equals(mMenu);
		// Example in the all-data mode: a tap on book K makes SelectBook return K and a
		// SelectChapter, which stores K. A tap on row 2 there returns "K.3" and null, so MainMenu
		// checks and stores "K.3".
		mCurrentPage = mCurrentPage.getNextPage();
		if(mCurrentPage == null) mCurrentPage = mMenu;
		if(!(fromMenu && mCurrentPage.equals(mMenu))) mCurrentPage.setSelection(selected);
		this.notifyDataSetChanged();
		
		// After every tap, the delegate learns whether the list now shows the main menu.
		if(mMenu.mDelegate != null)
			mMenu.mDelegate.onPageSwitch(mCurrentPage != null && mCurrentPage.equals(mMenu));
	}

	
	/**
	 * Returns false on the main menu so the caller handles back itself. Otherwise it moves to the
	 * page getNextPage returns, or to the main menu. No value is handed over, so nothing is
	 * stored.
	 */
	public boolean onBackPressed(){
		if(mCurrentPage.equals(mMenu)){
			return false;
		}else{
			mCurrentPage = mCurrentPage.getNextPage();
			if(mCurrentPage == null) mCurrentPage = mMenu;
			this.notifyDataSetChanged();
		}
		return true;
	}
	
	public boolean isMainPage(){
		if(mCurrentPage.equals(mMenu)) return true;
		else return false;
	}
	
	/**
	 * Opens on the date remembered from the last date row tap, or on today.
	 */
	public Dialog onCreateDatePickerDialog(Context context){
		return mMenu.onCreateDatePickerDialog(context);
	}
	
	/**
	 * Returns nothing itself: all stored values go out through Delegate.onSelected, so a delegate
	 * must be set.
	 */
	public void getSelection(){
		mMenu.getSelection(ALLDATA);
	}
	
	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	
	/**
	 * finder is a row constant used to index the message array.
	 */
	private void showAlert(int finder){
		Alert.box(mContext, R.string.ed_range_alert_header, 
				Sys.d.strArray(R.array.ed_range_alert_msg)[BASE_INDEX+finder], null, null);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	private class MainMenu implements MenuPage{
		/**
		 * Read by the outer class to report page switches.
		 */
		public Delegate mDelegate;
		
		final int mmRangeMode;
		/**
		 * Main row last tapped. It decides which value the setSelection overloads update and what
		 * getSelection() returns.
		 */
		private int mSelected;
		/**
		 * Date the picker opens on: the stored start or end date, or null for today.
		 */
		private Time setTime;
		private String mSelectedTranslationKey = null, mSelectedStartKey = null, mSelectedStopKey = null;
		private Time startTime = null, stopTime = null;
		/**
		 * Cleared on every tap, so rows that open no page leave the user on the main menu.
		 */
		private MenuPage mNextPage = null;
		/**
		 * Time.set(day, month, year) keeps the picker's zero-based month. The date goes through
		 * setSelection(Time) for the row in mSelected, then the list is redrawn to show it.
		 */
		private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Time t = new Time();
				t.set(dayOfMonth, monthOfYear, year);
				setSelection(t);
				notifyDataSetChanged();
			}
		};
		
		/**
		 * The translation page is built from this same list, so its rows follow this order.
		 */
		private ArrayList<BibleInfo> mBibleResources = Sys.d.getBibleResources(true);
		private SelectTranslation mTranslation = new SelectTranslation(mBibleResources);
		
		/**
		 * Indexed by row position, so it needs at least as many entries as the mode shows.
		 */
		private final String[] OPTION_ROWS = Sys.d.strArray(R.array.ed_range_options);
		
		public MainMenu(int range_mode){
			super();
			mmRangeMode = range_mode;
		}
		
		public void setDelegate(Delegate d){
			mDelegate = d;
		}
		
		@Override
		public int getCount() {
			// An unknown mode shows no rows.
			switch(mmRangeMode){
			case SELECT_TRANSLATION_ONLY:
				return 1;
			case SELECT_BIBLE_ONLY:
				return 3;
			case SELECT_ALL:
				return 5;
			}
			return 0;
		}

		@Override
		public View bindView(TwoLineListItem two_line_item, int position) {
			two_line_item.getText1().setText(OPTION_ROWS[position]);
			TextView text = two_line_item.getText2();
			// Sub pages hide the second line on recycled views, so it is made visible again
			// here and the old text cleared.
			text.setVisibility(View.VISIBLE);
			text.setText("");
			
			// Book rows stay blank until a translation is stored, since their text is built from
			// "translation.book". Dates add 1 to Time's zero-based month: month 0, day 5 of 2020
			// shows "2020-1-5".
			switch(position){
			case TRANSLATION:
				if(mSelectedTranslationKey != null)
					text.setText(DisplayText.bible(mSelectedTranslationKey));
				break;
			case STARTBOOK:
				if(mSelectedStartKey != null && mSelectedTranslationKey != null)
					text.setText(DisplayText.bible(mSelectedTranslationKey+"."+mSelectedStartKey,false));
				break;
			case ENDBOOK:
				if(mSelectedStopKey != null && mSelectedTranslationKey != null)
					text.setText(DisplayText.bible(mSelectedTranslationKey+"."+mSelectedStopKey,false));
				break;
			case STARTDATE:
				if(startTime != null)
					text.setText(DisplayText.date(startTime.year+"-"+(startTime.month+1)+"-"
							+startTime.monthDay, false));
				break;
			case ENDDATE:
				if(stopTime != null)
					text.setText(DisplayText.date(stopTime.year+"-"+(stopTime.month+1)+"-"
							+stopTime.monthDay, false));
				break;
			}
			
			return two_line_item;
		}

		public void setSelection(String translation, String startKey,
				String stopKey, Time startTime, Time stopTime) {
			mSelectedTranslationKey = translation;
			mSelectedStartKey = startKey;
			mSelectedStopKey = stopKey;
			this.startTime = startTime;
			this.stopTime = stopTime;
		}

		@Override
		public void setSelection(String key) {
			switch(mSelected){
			case TRANSLATION:
				if(TranslationVerification(key, mSelectedStartKey, mSelectedStopKey)) 
					mSelectedTranslationKey = key;
				break;
			case STARTBOOK:
				if(BookRangeVerification(this.mSelected,key, mSelectedStopKey))
					mSelectedStartKey = key;
				break;
			case ENDBOOK:
				if(BookRangeVerification(this.mSelected,mSelectedStartKey, key)) 
					mSelectedStopKey = key;
				break;
			}
		}
		
		public void setSelection(Time t){
			switch(mSelected){
			case STARTDATE:
				if(DateRangeVerification(this.mSelected,t, stopTime)) startTime = t;
				break;
			case ENDDATE:
				if(DateRangeVerification(this.mSelected,startTime, t)) stopTime = t;
				break;
			}
		}
		
		@Override
		public String getSelection() {
			return getSelection(mSelected);
		}
		
		/**
		 * For book rows this returns the translation key, which onItemClick hands to the new book
		 * page. Other rows return null.
		 */
		public String getSelection(int which){
			switch(which){
			case STARTBOOK:
			case ENDBOOK:
				return mSelectedTranslationKey;
			case ALLDATA:
				mDelegate.onSelected(mSelectedTranslationKey, mSelectedStartKey, mSelectedStopKey, startTime, stopTime);
				break;
			}
			return null;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Book rows with no translation stored, or one not found in the list, open nothing.
			// Date rows stay on the main menu and ask the delegate for the dialog.
			mSelected = arg2;
			mNextPage = null;
			
			switch(mSelected){
			case TRANSLATION:
				mNextPage = mTranslation;
				break;
			case STARTBOOK:
			case ENDBOOK:
				if(mSelectedTranslationKey == null) return;
				BibleInfo bi = getBibleInfo(mSelectedTranslationKey);
				if(bi == null) return;
				mNextPage = new SelectBook(bi);
				break;
			case STARTDATE:
			case ENDDATE:
				// Remembered so the dialog opens on the date already stored for that row.
				setTime = mSelected == ENDDATE ? stopTime : startTime;
				mDelegate.onRequestDialog();
				break;
			}
		}

		@Override
		public MenuPage getNextPage() {
			return mNextPage;
		}

		/**
		 * Matches ids ignoring case, unlike TranslationVerification, which matches exactly.
		 */
		private BibleInfo getBibleInfo(String key){
			for(BibleInfo i:mBibleResources)
				if(i.id.equalsIgnoreCase(key)) return i;
			return null;
		}
		
		public Dialog onCreateDatePickerDialog(Context c){
			Time time;
			if(setTime == null){
				time = new Time();
				time.setToNow();
			}else{
				time = setTime;
			}
			
			return new DatePickerDialog(c, datePickerListener, 
					time.year, time.month,
					time.monthDay);
		}
		
		/**
		 * A translation is accepted only if it has every book already chosen. Only the part before
		 * the first dot is looked up, so "B.3" checks book B. A book counts when getLastChapter
		 * gives a non-null, non-zero value. A translation missing from the list fails unless both
		 * book rows are empty.
		 */
		private boolean TranslationVerification(String translationKey, String startBook, String stopBook){
			boolean start = false;
			boolean stop = false;
			
			if(translationKey == null) return true;
			
			if(startBook == null){
				start = true;
			}else{
				startBook = startBook.split("\\.")[0];
			}
			
			if(stopBook == null){
				stop = true;
			}else{
				stopBook = stopBook.split("\\.")[0];
			}
			
			for(BibleInfo i:mBibleResources){
				if(i.id.equals(translationKey)){
					if(!start){
						Integer last = i.getLastChapter(startBook);
						if(last != null && last != 0) start = true;
					}
					
					if(!stop){
						Integer last = i.getLastChapter(stopBook);
						if(last != null && last != 0) stop = true;
					}
					
					break;
				}
			}
			
			if(!(start && stop)){
				showAlert(TRANSLATION);
				return false;
			}
			
			return true;
		}
		
		/**
		 * Keys are "book" or "book.chapter". A NumberFormatException or more than one dot fails
		 * silently. Chapter parsing stops at the first key without one, and chapters not read stay
		 * 1. An empty end always passes.
		 */
		private boolean BookRangeVerification(int who, String start, String stop){
			String starting_book = null;
			String ending_book = null;
			int starting_chapter = 1;
			int ending_chapter = 1;
			
			if(start == null || stop == null) return true;
			String[] start_splits = start.split("\\.");
			if(start_splits.length < 1 || start_splits.length > 2) return false;
			else{
				starting_book = start_splits[0];
			}
			
			String[] stop_splits = stop.split("\\.");
			if(stop_splits.length < 1 || stop_splits.length > 2) return false;
			else{
				ending_book = stop_splits[0];
			}
			
			try{
				starting_chapter = Integer.valueOf(start_splits[1]);
				ending_chapter = Integer.valueOf(stop_splits[1]);	
			}catch(NumberFormatException e){
				return false;
			}catch(ArrayIndexOutOfBoundsException e){
				/* no chapter given, book only */
			}
			
			// The same book with a later end chapter passes without looking at the key order.
			if(starting_book.equals(ending_book) && ending_chapter > starting_chapter)
				return true;
			else{
				/* checking in the books order */
				String[] books = Sys.d.strArray(R.array.ed_bible_keys);
				int count = 0, start_index = -1, stop_index = -1;
				// Returns once both books are seen, whichever comes first. An earlier start book
				// passes. In the same book the start chapter must not be after the end, so "B.3"
				// to "B.3" passes and "B.5" to "B.3" alerts. A book missing from the array fails
				// with no alert.
				for(String b:books){
					if(b.equals(starting_book)) start_index = count;
					if(b.equals(ending_book)) stop_index = count;
					
					if(start_index >=0 && stop_index >= 0){
						if( (start_index == stop_index && starting_chapter <= ending_chapter) || 
								(start_index < stop_index) ){
							return true;
						}else{
							showAlert(who);
							return false;
						}
					}
					count++;	
				}
			}
			
			return false;
		}
		
		/**
		 * The start must be strictly before the stop, so equal dates alert; an empty end passes.
		 */
		private boolean DateRangeVerification(int who, Time startTime, Time stopTime){
			if(startTime == null || stopTime == null) return true;
			if(startTime.before(stopTime)) return true;
			else{
				showAlert(who);
				return false;
			}
		}
	}
	
	private class SelectTranslation implements MenuPage{
		protected int mSelected = 0;
		private String[] mTransFullnames;
		protected String[] mSelection;
		
		/**
		 * Row i shows the full name of the list's entry i and returns its id.
		 */
		public SelectTranslation(ArrayList<BibleInfo> bibles){
			int size = bibles.size();
			
			mTransFullnames = new String[size];
			mSelection = new String[size];
			
			for(int i = 0; i < size; i++){
				mTransFullnames[i] = bibles.get(i).fullname;
				mSelection[i] = bibles.get(i).id;
			}
		}
		
		@Override
		public View bindView(TwoLineListItem cv, int position) {
			cv.getText1().setText(mTransFullnames[position]);
			cv.getText2().setVisibility(View.GONE);
			return cv;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			mSelected = arg2;
		}

		@Override
		public int getCount() {
			return mTransFullnames.length;
		}

		@Override
		public String getSelection() {
			// mSelected starts at 0, so reading before any tap gives the first translation.
			return mSelection[mSelected];
		}

		@Override
		public MenuPage getNextPage() {
			// Always returns to the main menu, which checks the id under the translation row.
			return null;
		}

		@Override
		public void setSelection(String key) {	
		}
		
	}
	
	private class SelectBook implements MenuPage{
		protected int mSelected = 0;
		private BibleInfo mInfo;
		protected String[] mSelection;
		
		/**
		 * Row 0 is the reset entry. bindView shows a label string for it and getSelection returns
		 * null. The remaining rows are the keys, in key array order, that have a non-zero last
		 * chapter in this translation.
		 */
		public SelectBook(BibleInfo info){
			ArrayList<String> selections = new ArrayList<String>();
			selections.add("reset");
			
			mInfo = info;
			String[] keys = Sys.d.strArray(R.array.ed_bible_keys);
			for(int i = 0; i < keys.length; i++){
				if(mInfo.getLastChapter(keys[i]) != 0)
					selections.add(keys[i]);
			}
			
			mSelection = new String[selections.size()];
			mSelection = selections.toArray(mSelection);
		}

		@Override
		public View bindView(TwoLineListItem cv, int position) {
			if(position==0) 
				cv.getText1().setText(Sys.d.str(R.string.ed_reset_book_input));
			else 
				cv.getText1().setText(mInfo.getFullBookName(mSelection[position]));
			
			cv.getText2().setVisibility(View.GONE);
			return cv;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			mSelected = arg2;
		}
		
		@Override
		public MenuPage getNextPage() {
			/* 
			 * Bible-only mode and the reset row stop at the book level,
			 * otherwise the chapter of the chosen book is asked for next
			 */
			if(mRangeMode==SELECT_BIBLE_ONLY || mSelected == 0) 
				return null;
			else
				return new SelectChapter(mInfo.getLastChapter(mSelection[mSelected]));
		}

		@Override
		public int getCount() {
			return mSelection.length;
		}

		@Override
		public String getSelection() {
			// This null reaches MainMenu and clears that end of the range.
			if(mSelected==0) return null;
			return mSelection[mSelected];
		}

		@Override
		public void setSelection(String key) {
		}
	}
	
	private class SelectChapter implements MenuPage{
		protected int mChapters = 0;
		protected int mSelected = 0;
		protected String mSelectedKey = null;
		
		/**
		 * chapters is the row count; row n stands for chapter n+1.
		 */
		public SelectChapter(int chapters){
			super();
			mChapters = chapters;
		}

		@Override
		public View bindView(TwoLineListItem cv, int position) {
			cv.getText1().setText(String.format("Chapter.%d", position+1));
			cv.getText2().setVisibility(View.GONE);
			return cv;
		}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			mSelected = arg2;
		}

		@Override
		public int getCount() {
			return mChapters;
		}

		@Override
		public MenuPage getNextPage() {
			return null;
		}

		@Override
		public String getSelection() {
			// Joins the stored book key with the one-based chapter, e.g. key K and row 2 give
			// "K.3", the form BookRangeVerification splits.
			return mSelectedKey+"."+(mSelected+1);
		}

		@Override
		public void setSelection(String key) {
			// Called by the outer onItemClick right after the page is created, with the book
			// page's value, so the key is set before any chapter tap.
			mSelectedKey = key;		
		}
	}
	////////////////////////////////////////////////////////////////////////////
	
	private interface MenuPage extends AdapterView.OnItemClickListener{
		/**
		 * Views are shared between pages, so each page must set or hide every text it uses.
		 */
		public View bindView(TwoLineListItem cv, int position);
		
		public int getCount();
		
		/**
		 * Read from a page after a tap and before the page switch.
		 */
		public String getSelection();
		
		/**
		 * Handed to a page right after it becomes current.
		 */
		public void setSelection(String key);
		
		/**
		 * Null means return to the main menu.
		 */
		public MenuPage getNextPage();
	}
	
	/**
	 * onRequestDialog comes from date row taps, onSelected only from getSelection(), and
	 * onPageSwitch after every tap.
	 */
	public interface Delegate{
		public void onRequestDialog();
		public void onSelected(String selectedTranslationKey, String selectedStartKey, 
				String selectedStopKey, Time startTime, Time stopTime);
		public void onPageSwitch(boolean isMainPage);
	}
}
