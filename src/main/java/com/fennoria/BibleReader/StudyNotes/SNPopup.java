/*
 * Shows study-note text for the Bible position the reader is on, in a popup whose keys are back,
 * lock and setup. The constructor opens the notes database, and if that fails it schedules its own
 * dismissal. Each init call starts an Updater task. The task reads notes off the UI thread while
 * holding mUpdaterLock, and the popup text is replaced only when it changes. Locking freezes the
 * notes on the shown position and saves it, so the back key can later send the reader there; links
 * inside the notes arrive through executeAction.
 */
package com.fennoria.BibleReader.StudyNotes;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.fennoria.BibleReader.Common.DataType.ActionObject;
import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.System.ReaderStatus;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.UI.Popup.DynaPopup;
import com.fennoria.BibleReader.eBible.R;
import com.fennoria.BibleReader.eBible.ReadingManager;
import com.fennoria.BibleReader.eBible.Server.LogCenter;

public class SNPopup extends DynaPopup {
	
	public static final String STUDYNOTES_POPUP	= "Studynotes popup";
	
	private SNDatabase mSNDb = SNDatabase.getInstance();
	private StudyNotes mStudyNotes;
	private ReadingManager mReader;

	protected String mSavedBook;
	protected int mSavedChapter;
	protected int mSavedVerse;
	/**
	 * Guards mSNDb, mStudyNotes and the cur* fields, which changeResource touches on the caller's
	 * thread and Updater touches on a background thread.
	 */
	protected final Object mUpdaterLock = new Object();
	protected boolean isLocked = false;

	/**
	 * The cur* fields record the position last rendered; a null curBook forces the next update to
	 * reread the chapter.
	 */
	private int curChapter;
	private int curVerse;
	private int curVerseTo;
	private String curBook 			= null;
	private String curNotesContent 	= null;	
	
	public SNPopup(Context context, String resource) {
		super(context);
		setupStudyNotesText(resource);		
		LogCenter.registerActiveStudyNotesPopup(this);
	}
	
	private void setupStudyNotesText(String resource) {
		mList.setVisibility(View.GONE);
		mKey2.setImageResource(R.drawable.ui_unlock_button);
		{
			mKey1.setImageResource(R.drawable.ui_back_button);
			mKey3.setImageResource(R.drawable.ui_setup_button);
		}
		
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mTitle.setLines(1);
		mTitle.setEllipsize(TextUtils.TruncateAt.END);
		mTitle.setGravity(Gravity.RIGHT);
		mScroll.setScrollbarFadingEnabled(false);
		mLayout.setTag(STUDYNOTES_POPUP);	

		// Posting dismiss defers it until after the constructor returns; mStudyNotes stays null,
		// so the Updater check below never fills in text.
		if( mSNDb.open(mContext, resource) == false ) {
			mLayout.post(new Runnable() {
				public void run() {
					dismiss();	
				}
			});
			return;
		}
				
		mStudyNotes = new StudyNotes(mSNDb);
		mTitle.setText(mStudyNotes.fullname);
		onZoom( Sys.d.reader.zoom );
	}
	
	/**
	 * The title is shown only in portrait.
	 */
	private void setupTitleVisibility()
	{
		if( mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			mTitle.setVisibility(View.VISIBLE);
		}
		else
		{
			mTitle.setVisibility(View.GONE);
		}
	}
	
	public void setReadingManager( ReadingManager reader ){
		mReader = reader;
	}
	
	/**
	 * 換另一個資源檔
	 */
	public void changeResource(String resource)
	{
		synchronized( mUpdaterLock )
		{
			if( resource == null )
			{
				if( mSNDb != null )
					mSNDb.close();
				
				Cat.v("SNPopup", "resource dismissed");
				return;
			}
			
			if( mSNDb == null )
			{
				if( mSNDb.open(mContext, resource) == false )
					return;
			}
			else
			{
				if( mSNDb.attach(resource) == false )
					return;
			}

			// A fresh StudyNotes picks up the new database's names and id; clearing curBook makes
			// the next update reread the chapter even at the same position.
			mStudyNotes = new StudyNotes(mSNDb);
			curBook = null;
		}
	}
				
	@Override
	public void onClick(View v){
		super.onClick(v);

		if ( v.equals(mKey3) ){
			mReader.popupContextMenuForStudyNotes();
		}
		
		if( v.equals(mKey2) ){
			// Locking stores the shown position; unlocking calls init with no arguments, so the
			// notes jump to wherever the reader now is.
			lockScreen( ! isLocked );
			if( isLocked ) {
				savePosition();
			} else {
				init();
			}
		}

		if( v.equals(mKey1) ){
			// The back key acts only when locked with a saved position; it unlocks first so the
			// notes follow the reader again.
			if( isLocked && mSavedBook != null ) {	// 曾經進入過ReaderView，不是只有開啟筆記
				lockScreen(false);
				callBible( mSavedBook, mSavedChapter, mSavedVerse );
			}
		}

	}
	
	@Override
	public void executeAction(ActionObject ao ) {
		// Type 6 indexes look like "Matt.5.3-5": book "Matt", chapter 5, and the first verse of
		// the range, 3. A malformed index falls into the empty catches and is ignored.
		if( ao.type == 6 ) {
			try {
				String[] sa = ao.index.split("\\.");
				String book = sa[0];
				int chapter = Integer.parseInt(sa[1]);
				int verse = Integer.parseInt( sa[2].split("-")[0] );
				
				// A link quoted in the notes locks them and saves the position before moving the
				// reader, so the back key can return.
				if( ao.source.equalsIgnoreCase("bible") ) {	//從筆記中的引言開啟經文
					lockScreen(true);
					savePosition();				
					callBible( book, chapter, verse );
				}
				
				// Previous/next links built by StudyNotes.recommend move the reader without
				// locking, so the notes update with it.
				if( ao.source.equalsIgnoreCase("tag") ) {	//從上/下節經文準備連結開啟經文
					callBible( book, chapter, verse );
				}
				
			} catch (ArrayIndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {
			}
			
		}
	}
	
	/**
	 * 切換鎖定狀態並更新鎖定按鈕圖示
	 * @param isLocked
	 */
	private void lockScreen( boolean isLocked ) {
		this.isLocked = isLocked;
		if( this.isLocked ){
			mKey2.setImageResource(R.drawable.ui_lock_button);
		}
		else{
			mKey2.setImageResource(R.drawable.ui_unlock_button);
			
		}		
	}
	/**
	 * 從筆記中點開經文，實際做到Reader View也就是內文聖經
	 * @param book
	 * @param chapter
	 * @param verse
	 */
	private void callBible( String book, int chapter, int verse ) {
		Cat.v("SNRobot", "Got action request for book=" + book + " ch=" + chapter + " ve=" + verse );
		ReaderStatus r = Sys.d.reader;
		
		// The reader status is updated from the joined index, and gotoBook receives the fields it
		// holds afterwards.
		r.setBookIndex( book + "." + chapter + "." + verse );
		mReader.gotoBook( r.book, r.chapter, r.verse );			
	}
	
	@Override
	public void init( String... text) {
		setupTitleVisibility();
		// Three arguments mean a single verse (range verse..verse) and four give an explicit
		// range; any other count, including none, uses the reader's current position, read under
		// its lock.
		if( text != null && text.length >= 3 && text.length <= 4 ){
			if( text.length == 3 ){
				new Updater().executeTask(text[0], text[1], text[2], text[2]);
			}
			if( text.length == 4 ){
				new Updater().executeTask(text[0], text[1], text[2], text[3]);
			}				
		}
		else{
			Cat.d("SNPopup", "update" );

			try{
				String bookShortName;
				int chapter,verse;
				synchronized (Sys.d.reader) {
					bookShortName = Sys.d.reader.book;
					chapter = Sys.d.reader.chapter;
					verse = Sys.d.reader.verse;
				}
				new Updater().executeTask(bookShortName, String.valueOf(chapter), String.valueOf(verse), String.valueOf(verse));
				
			} catch (NullPointerException e){
				
			} catch (NumberFormatException e){
				
			}
		}
	}
	
	@Override
	public void dismiss(){		
			LogCenter.resignActiveStudyNotesPopup(this);
			mReader = null;
			super.dismiss();
	}
	
	private void savePosition() {
		mSavedBook = curBook;
		mSavedChapter = curChapter;
		mSavedVerse = curVerse;
	}
		
	@Override
	public boolean hasResource() {
		return true;	//因為構造函數裡面已經把popup尋找可用的資源檔，打不開就自動關閉
	}
		
	protected class Updater extends AsyncTask<String, String, Boolean> {
		
		private String notesContent;
		/**
		 * Below API 11 the task uses plain execute; from 11 on it uses the thread pool executor,
		 * so updates do not queue behind each other on the serial default.
		 */
		public AsyncTask<String, String, Boolean> executeTask(final String... text){
			if ( Build.VERSION.SDK_INT < 11 ){
				return super.execute(text);
			}else{
				return super.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						text);
			}
		}

		@Override
		protected Boolean doInBackground(String... text) {
			// Any missing or unparsable number returns false, and onPostExecute then leaves the
			// text unchanged.
			if( text.length < 4 )
				return false;

			String book = text[0];

			int chapter = 0;
			try {
				chapter = Integer.parseInt(text[1]);
			} catch (NumberFormatException e) {
				return false;
			}

			int verse = 0;
			try {
				verse = Integer.parseInt(text[2]);
			} catch (NumberFormatException e) {
				return false;
			}

			int verseto = 0;
			try {
				verseto = Integer.parseInt( text[3] );
			} catch (NumberFormatException e) {
				return false;
			}
			
			synchronized( mUpdaterLock ) {
				// Updates happen only while this StudyNotes matches the database's current notes
				// id, the reader is active and the popup is unlocked.
				if( mSNDb.currentSNotes != null
						&& mStudyNotes != null
						&& mSNDb.currentSNotes.equals( mStudyNotes.id )
						&& Sys.d.reader.isActive
						&& ! isLocked
						&& book != null 
					) {
					// A new book or chapter rereads the chapter block; e.g. moving from Matt 5:3
					// to Matt 5:7 only slices verses, while Matt 6 reads again. On a failed read
					// it returns early without updating cur*, so the next call retries.
					if( curBook == null || (! curBook.equals( book )) || curChapter != chapter ) {
						if( ! mStudyNotes.read( book, chapter ) ) {
							notesContent = mStudyNotes.getNoNoteMessage( verse, verseto );
							return true;
						}

						notesContent = mStudyNotes.gets( verse, verseto );
						if( notesContent == null )
							notesContent = mStudyNotes.getNoNoteMessage( verse, verseto );
					} else	{	//go to same chapter
						// At the same position with the same range, notesContent stays null and
						// the shown text is kept.
						if( curVerse != verse || curVerseTo != verseto ) {
							notesContent = mStudyNotes.gets(verse, verseto);
							if( notesContent == null )
								notesContent = mStudyNotes.getNoNoteMessage( verse, verseto );
						}
					}

					curBook = book;
					curChapter = chapter;
					curVerse = verse;
					curVerseTo = verseto;
				}
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// This runs on the UI thread; identical text is not redisplayed, and DynaPopup's init
			// is called directly so this class's init override is not re-entered.
			if( result && notesContent != null 
					&& ( curNotesContent == null || (! curNotesContent.equals(notesContent)) )
				) {
				SNPopup.super.init(notesContent);
				curNotesContent = notesContent;
			}
		}
	}
}
