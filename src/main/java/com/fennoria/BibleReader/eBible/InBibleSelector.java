/*
 * Lets the user pick translations, a book or a chapter, starting from a copy of the shared reader
 * status. The mode string in the launching intent decides whether it opens on the translation
 * roller or on the chapter table. With unchanged translations, a pick is handed back to the
 * calling reader as RESULT_CHANGE. New translations start a full reader through Module, and
 * RESULT_FINISH is returned if the queue runs. Backing out returns RESULT_DISCARD, and the third
 * key is visible only while the roller is shown.
 */
package com.fennoria.BibleReader.eBible;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.ReaderStatus;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.Select.TableSelector;

public class InBibleSelector extends Selector
{
	public static final String SELECT_TRANS_ONLY = "Select translation";
	public static final String SELECT_BOOK_CHAPTER = "Select book and chapter";
	public static final String SELECT_CHAPTER_ONLY = "Select chapter";
	public static final String SELECT_ALL = "Select all";
	
	private ReaderStatus mReaderStatus;
	/**
	 * Set once the roller is confirmed; from then on, chapter picks carry the roller's
	 * translations instead of the current ones.
	 */
	private boolean mHasSetupTransBefore = false;
	private String mActionFlag;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mKey3.setVisibility(View.VISIBLE);
		
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if(intent == null)
			return;
		String action = intent.getAction();
		if(Intent.ACTION_VIEW.equals(action)) {
			mActionFlag = intent.getDataString();
			if(mActionFlag != null) {
				// Working on a clone keeps Sys.d.reader unchanged until the reader applies the
				// result.
				mReaderStatus = Sys.d.reader.clone();
				mCurrentBookIndex = mReaderStatus.book;
				displayCurrentSelection(mReaderStatus);
				mRoller.init(mReaderStatus.translation1, mReaderStatus.translation2);
				if(mActionFlag.equals(SELECT_TRANS_ONLY))
					return;
				if(mActionFlag.equals(SELECT_BOOK_CHAPTER) && mTabler.setupBooksTable(mReaderStatus.translation1, mReaderStatus.translation2)) {
					mCurrentViewIndex = 2;
					displayTableChapter(mCurrentBookIndex);
					return;
				}
			}
			// Reached for a null data string, for any other mode, or when no book table can be
			// built for the current translations.
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back from the chapter table returns to the books; anywhere else it discards the
		// selection.
		if(mTabler.isShowingChapters())
			displayTableBook();
		else
			quit();
	}
	
	@Override
	protected void displayTableChapter(String book) {
		mKey3.setVisibility(View.GONE);
		super.displayTableChapter(book);
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(mRollerConfirm) || v.equals(mKey4) 
				|| v.equals(mPreChapter) || v.equals(mPreBook)) {
			// If the chosen translations share no book, the view stays as it was and only a toast
			// is shown.
			mHasSetupTransBefore = true;
			mRoller.updateSelection();
			if(mTabler.setupBooksTable(mRoller.getTranslation1(), mRoller.getTranslation2())) {				
				if(v.equals(mPreChapter)) {
					displayTableChapter(mCurrentBookIndex);
				} else {
					displayTableBook();
				}
			} else {
				Toast.makeText(this, R.string.eb_table_no_common_book, Toast.LENGTH_SHORT).show();
			}
		} else if(v.equals(mKey3)) {
			mRoller.updateSelection();
			// Book is null, so the roller's translations open at the current position.
			callBible(mRoller.getTranslation1(), mRoller.getTranslation2(), null, 0, 0);
		} else if(v.equals(mKey1)) {
			showLastPage();
		} else if(v.equals(mAudioSelect)) {
			selectAudio();
		} else {
			ReaderStatus rs = null;
			Integer tag = 0;
			try {
				tag = (Integer) v.getTag();
			} catch (NullPointerException e) {
				return;
			}
			// tags from 2000 pick a chapter, tags from 1000 pick a book
			if(tag >= TableSelector.CHAPTER_OFFSET) {
				// Removing the offset gives the chapter's index in the table, whose status
				// supplies the book, chapter and verse.
				rs = mTabler.getReaderStatus(tag - TableSelector.CHAPTER_OFFSET);
				if(mHasSetupTransBefore) {
					mRoller.updateSelection();
					callBible(mRoller.getTranslation1(), mRoller.getTranslation2(), rs.book, rs.chapter, rs.verse);
				} else {
					callBible(null, null, rs.book, rs.chapter, rs.verse);
				}
				return;
			} else {
				mTitle.setText(Sys.d.str(R.string.eb_table_chapter_title));
				if(tag >= TableSelector.BOOK_OFFSET) {
					tag -= TableSelector.BOOK_OFFSET;
					displayTableChapter(tag);
					// Entry 1 of the freshly built chapter table records the chosen book and
					// updates the selection line.
					rs = mTabler.getReaderStatus(1);
					mCurrentBookIndex = rs.book;
					displayCurrentSelection(rs);
				}
			}
		}
	}
	
	/**
	 * True when each requested translation matches the current one, and a null request matches
	 * only a null current window. For example, with current (A, null), the request (A, null) gives
	 * true and (null, null) gives false.
	 */
	private boolean equalsTrans(String trans1, String trans2) {
		if(mReaderStatus.translation1 != null && trans1 == null)
			return false;
		if(mReaderStatus.translation2 != null && trans2 == null)
			return false;
		if(trans1 != null && !trans1.equals(mReaderStatus.translation1))
			return false;
		if(trans2 != null && !trans2.equals(mReaderStatus.translation2))
			return false;
		return true;
	}
	
	/**
	 * call the Bible reader activity with the translation, book, and position information.
	 * 
	 * @param trans1, trans2: if they both are null, all windows will stay.
	 * @param book, chapter, verse: the place to open up.
	 * 
	 * @return always false.
	 */
	protected boolean callBible(String trans1, String trans2, String book, int chapter, int verse) {
		// With a book and unchanged or absent translations, "book.chapter.1" is returned to the
		// caller; new translations start a full reader there instead. Without a book, unchanged
		// translations just quit.
		if(book != null) {
			if((trans1 != null || trans2 != null) && !equalsTrans(trans1, trans2)) {
				Module.callBibleFull(this, trans1, trans2, book+"."+chapter+"."+1);
			} else {
				Intent intent = new Intent();
				intent.setData(Uri.parse(book+"."+chapter+"."+1));
				setResult(Reader.RESULT_CHANGE, intent);
				finish();
				return false;
			}
		} else if(!equalsTrans(trans1, trans2)){
			Module.callBibleFull(this, trans1, trans2, mReaderStatus.book+"."+mReaderStatus.chapter+"."+1);
		} else {
			quit();
			return false;
		}
		// When Module runs the queued call, the reader behind this selector is told to finish as
		// well.
		if(Module.runQueue(this)) {
			finishAll();
		}
		return false;
	}
	
	private void quit() {
		setResult(Reader.RESULT_DISCARD);
		finish();
	}
	
	private void finishAll() {
		setResult(Reader.RESULT_FINISH);
		finish();
	}
	
	@Override
	protected void displayRoller() {
		mKey3.setVisibility(View.VISIBLE);
		super.displayRoller();
	}
	
	@Override
	protected void displayTableBook() {
		mKey3.setVisibility(View.GONE);
		super.displayTableBook();
	}
	
	@Override
	protected void displayTableChapter(int index) {
		mKey3.setVisibility(View.GONE);
		super.displayTableChapter(index);
	}
}
