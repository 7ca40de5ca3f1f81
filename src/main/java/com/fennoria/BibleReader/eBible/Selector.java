/*
 * Runs a three-page picker whose pages sit in one ViewFlipper: first one or two translations on a
 * roller, then a book from a table, then a chapter, after which the choice is written into
 * Sys.d.reader and the reader module is started. mCurrentViewIndex records the page on screen, so
 * each display method can pick a slide direction and the back key can step back one page. Clicks
 * from the keys, the tables and the preview labels all go to onClick, while roller changes go to
 * onSelected. The audio button opens a dialog that sets the track on the shared BiblePlayer.
 */
package com.fennoria.BibleReader.eBible;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.DataEngine.Player.BiblePlayer;
import com.fennoria.BibleReader.System.AudioInfo;
import com.fennoria.BibleReader.System.BibleInfo;
import com.fennoria.BibleReader.System.Module;
import com.fennoria.BibleReader.System.ReaderStatus;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.Select.RollSelector;
import com.fennoria.BibleReader.eBible.Select.SelectorView;
import com.fennoria.BibleReader.eBible.Select.TableSelector;
import com.fennoria.BibleReader.eBible.Select.TableView;
import com.fennoria.BibleReader.eazi.EZActivity;

import java.util.ArrayList;

public class Selector extends EZActivity implements View.OnClickListener, SelectorView.OnSelectedListener {
	
	public static final String NONE_OF_CHOICE = "-----";
	
	@SuppressWarnings("unused")
	private final String STATUS = "Reader Status";
	@SuppressWarnings("unused")
	private final String RESTORE = "Reader need to be restored";

	/**
	 * Slide duration in milliseconds, computed once in onCreate and applied to every
	 * TranslateAnimation built below.
	 */
	private int mTransitionPeriod;
	private final float TRANSITION_PERIOD_BASE = 200f / 256;
	
	protected ViewFlipper mFlipper;
	/**
	 * These page indexes must match the order of the flipper's children, because showNext and
	 * showPrevious step between neighbouring pages.
	 */
	protected final int TRANS_SELECT_VIEW = 0;
	protected final int BOOK_SELECT_VIEW = 1;
	protected final int CHAP_SELECT_VIEW = 2;
	protected int mCurrentViewIndex = 0;
	/**
	 * Starts at 0, so the first configuration change that reports portrait or landscape counts as
	 * a change and updates the tabler.
	 */
	private int mCurrentOrientation = 0;
	
	protected TextView mTitle;
	protected ImageView mKey1, mKey3, mKey4;
	protected SelectorView mRollerT1;
	protected SelectorView mRollerT2;
	protected Button mRollerConfirm, mAudioSelect;
	protected RollSelector mRoller;
	protected TableView mTableOTBooks;	// table selector, old testament
	protected TableView mTableNTBooks;	// table selector, new testament
	protected TableView mTableChapters;	// table selector, chapter
	protected TableSelector mTabler;
	/**
	 * Id of the book last picked in the book table. It is null until a book button is clicked, and
	 * both onSelected and the chapter preview label read it.
	 */
	protected String mCurrentBookIndex;
	protected TextView mPreBook, mPreChapter;
	protected View mCurrentSelection, mAudioSession, mTableBookTop, mTableChapterTop;
	protected View mRollerTop;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Sys.init(this);
		final BiblePlayer player = BiblePlayer.getInstance(this);
		setContentView(R.layout.eb_selector);
		// Example: with wPortrait 480 and density 1.5, 480 × 200/256 = 375, and 375 / 1.5 = 250
		// ms.
		mTransitionPeriod = (int) ((float) Sys.d.wPortrait * TRANSITION_PERIOD_BASE / Sys.d.density());
		mTitle = (TextView) this.findViewById(R.id.eb_roller_title);
		mTitle.setTypeface(Sys.d.typeface());
		mKey1 = (ImageView) this.findViewById(R.id.eb_selector_imgkey1);
		mKey3 = (ImageView) this.findViewById(R.id.eb_selector_imgkey3);
		mKey4 = (ImageView) this.findViewById(R.id.eb_selector_imgkey4);
		
		mKey1.setOnClickListener(this);
		mKey3.setOnClickListener(this);
		mKey4.setOnClickListener(this);
		
		// The roller page shows first, so the back key (mKey1) and mKey3 are hidden and only the
		// forward key mKey4 remains.
		mKey1.setVisibility(View.GONE);
		mKey3.setVisibility(View.GONE);
		
		mCurrentSelection = this.findViewById(R.id.eb_current_selection);
		mPreBook = (TextView) this.findViewById(R.id.eb_preselect_book);
		mPreChapter = (TextView) this.findViewById(R.id.eb_preselect_chapter);
		mPreBook.setOnClickListener(this);
		mPreChapter.setOnClickListener(this);
		
		// step #1: roller selector
		mFlipper = (ViewFlipper) this.findViewById(R.id.eb_selector_flipper);

		mRollerConfirm = (Button) this.findViewById(R.id.eb_roller_confirm);
		mRollerConfirm.setOnClickListener(this);
		mRollerT1 = (SelectorView) this.findViewById(R.id.eb_select_t1);
		mRollerT2 = (SelectorView) this.findViewById(R.id.eb_select_t2);
		mRollerTop = this.findViewById(R.id.eb_roller_top);
		// Passing this as the listener makes every roller change call onSelected.
		mRoller = new RollSelector(Sys.d.getBibleResources(true), mRollerT1, mRollerT2, this);
		
		// step #2: table selector
		mTableOTBooks = (TableView) this.findViewById(R.id.eb_table_otbooks);
		mTableNTBooks = (TableView) this.findViewById(R.id.eb_table_ntbooks);
		mTableChapters = (TableView) this.findViewById(R.id.eb_table_chapters);

		mTableBookTop = this.findViewById(R.id.eb_table_book_top);
		mTableChapterTop = this.findViewById(R.id.eb_table_chapter_top);
		
		mTabler = new TableSelector(mTableOTBooks, mTableNTBooks, mTableChapters);
		mTabler.setOnClickListener(this);
		
		// step #3: audio
		mAudioSession = this.findViewById(R.id.eb_select_audio_section);
		mAudioSelect = (Button) this.findViewById(R.id.eb_select_audio);
		mAudioSelect.setOnClickListener(this);
		// The button shows the player's current track, or the default label when the player has no
		// track.
		if (player.currentId() == null) 
			mAudioSelect.setText(R.string.eb_audio_default);
		else mAudioSelect.setText(player.currentFullName());
		// With no audio resources the whole audio section is hidden, so selectAudio is never
		// opened with an empty list.
		if (Sys.d.audioResources.size() == 0) 
			mAudioSession.setVisibility(View.GONE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Only on the roller page does back leave the activity; on the table pages it steps back
		// one page.
		if (mRollerTop.isShown())
			super.onBackPressed();
		else this.showLastPage();
	}
	
	protected void showLastPage() {
		// Goes from chapters back to books, and from books back to the roller.
		if (mTabler.isShowingChapters())
			displayTableBook();
		else displayRoller();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (mCurrentOrientation != newConfig.orientation) {
			mCurrentOrientation = newConfig.orientation;
			mTabler.onOrientationChanged(mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	public void onSelected(SelectorView view, int selection) {
		// Reads the roller state again before the translations are fetched, so the getters return
		// the new choice.
		mRoller.updateSelection();
		
		String t1 = mRoller.getTranslation1();
		String t2 = mRoller.getTranslation2();
		// The count must reach 2 to enable the preview. A missing second translation starts it at
		// 1, and each chosen translation that has chapters for the current book adds 1. Example:
		// t2 null and t1 has the book gives 1+1=2, so the preview is enabled. Both set but only t1
		// has the book gives 0+1=1, so it is disabled.
		int translations = t2 == null ? 1:0;
		if (Sys.d.bibleResources != null)
			for (BibleInfo bi:Sys.d.bibleResources){
				if (!(bi.id.equals(t1) || bi.id.equals(t2))) continue;
				if (bi.getLastChapter(mCurrentBookIndex) > 0)
					translations ++;
			}
		if (translations == 2) {
			this.enableCurrentSelection(true);
		} else {
			this.enableCurrentSelection(false);
		}
	}	

	@Override
	public void onClick(View v) {
		ReaderStatus rs;
		if (v.equals(mRollerConfirm) || v.equals(mKey4) || v.equals(mPreChapter) || v.equals(mPreBook)) {
			mRoller.updateSelection();
			// setupBooksTable returns false when the chosen translations share no book, and then a
			// toast appears instead of a page change.
			if (mTabler.setupBooksTable(mRoller.getTranslation1(), mRoller.getTranslation2())) {
				// The chapter label jumps straight to the chapter table of the previewed book. The
				// other three views open the book table.
				if (v.equals(mPreChapter)) {
					this.displayTableChapter(mCurrentBookIndex);
				} else
					this.displayTableBook();
			}
			else 
				Toast.makeText(this, R.string.eb_table_no_common_book, Toast.LENGTH_SHORT).show();
		} else if (v.equals(mAudioSelect)) 
			selectAudio();
		else if (v.equals(mKey1))
			showLastPage();
		else {	// process book button and chapter buttons
			Integer tag = 0;
			try {
				tag = (Integer) v.getTag();
			} catch(NullPointerException e) {
				return;
			}
			// Button tags encode the kind: chapter buttons carry CHAPTER_OFFSET (2000) plus an
			// index, book buttons BOOK_OFFSET (1000) plus an index. For example, tag 2005 passes 5
			// to the tabler, and tag 1003 passes 3.
			if (tag >= TableSelector.CHAPTER_OFFSET) {	// selected a chapter
				// Copies both translations and the position into the shared reader before
				// callBible opens it.
				rs = this.mTabler.getReaderStatus(tag - TableSelector.CHAPTER_OFFSET);
				Sys.d.reader.setTranslation1(rs.translation1);
				Sys.d.reader.setTranslation2(rs.translation2);
				Sys.d.reader.update(rs.book, rs.chapter, rs.verse);
				this.callBible();
			 } else if (tag >= TableSelector.BOOK_OFFSET) {	// selected a book
				 // The chapter table is built first, because the status read next comes from that
				 // new table, at index 1. Its book id becomes mCurrentBookIndex and fills the
				 // preview.
				 this.displayTableChapter(tag - TableSelector.BOOK_OFFSET);
				 rs = this.mTabler.getReaderStatus(1);
				 this.mCurrentBookIndex = rs.book;
				 this.displayCurrentSelection(rs);
			 }
		}
	}
	
	protected void selectAudio() {
		final BiblePlayer player = BiblePlayer.getInstance(this);
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel returns without changing the player.
				if (which == DialogInterface.BUTTON_NEGATIVE) return;
				dialog.dismiss();
				// Item 0 is the "no selection" entry, so item n maps to audioResources[n-1]. Any
				// other value clears the player and restores the default label.
				if ((which > 0) && (which <= Sys.d.audioResources.size())) {
					player.set(Sys.d.audioResources.get(which-1).id);
					// The player is stopped after switching, so the old track does not keep
					// playing under the new name.
					player.stop();
					if (player.currentFullName() != null)
						mAudioSelect.setText(player.currentFullName());
				} else {
					player.set(null);
					mAudioSelect.setText(R.string.eb_audio_default);
				}
			}
		};
		
		ArrayList<CharSequence> l1 = new ArrayList<CharSequence>();
		// index counts the list position of each resource, starting at 1 after the "no selection"
		// entry. Example: resources [A, B] with B current gives current = 2, which preselects B.
		// With no current track the loop skips the counting and item 0 stays checked.
		int current = 0, index = 1;
		l1.add(Sys.d.str(R.string.eb_audio_default_no_selection));
		for (AudioInfo ai:Sys.d.audioResources) {
			l1.add(ai.shortname);
			if (player.currentId() == null) continue;
			if (player.currentId().equals(ai.id)) current = index;
			index ++;
		}
		// The dialog cannot be cancelled, so it closes only through an item or the cancel button.
		new AlertDialog.Builder(this).setIcon(R.drawable.ed_reader_icon).setTitle(R.string.eb_audio_select_audio).
			setSingleChoiceItems(l1.toArray(new CharSequence[l1.size()]), 
			current, l).setNegativeButton(R.string.ed_dialog_cancel, l).setCancelable(false).show();
	}
	
	protected void displayCurrentSelection(ReaderStatus rs) {
		enableCurrentSelection(true);
		mCurrentSelection.setVisibility(View.VISIBLE);
		// The book name comes from the first translation's info.
		String text = rs.trans1Info.getFullBookName(rs.book);
		mPreBook.setText(text);
		mPreChapter.setText("Ch." + rs.chapter);
	}
	
	/**
	 * Both labels are dimmed or restored, but only the chapter label's clickability changes. The
	 * book label stays clickable even when dimmed.
	 */
	protected void enableCurrentSelection(boolean enable) {
		int color;
		if (enable) color = this.getResources().getColor(R.color.ed_darkbrown);
		else color = this.getResources().getColor(R.color.ed_darkbrown_dim);
		mPreChapter.setClickable(enable);
		mPreBook.setTextColor(color);
		mPreChapter.setTextColor(color);
	}
	
	protected void callBible() {

		Cat.v("Selector", "t1=" + Sys.d.reader.translation1 + ",t2=" + Sys.d.reader.translation2 
				+ " - " + Sys.d.reader.book + "." + Sys.d.reader.chapter);
		// Starts the default Bible module and runs the module queue, then finish removes this
		// picker from the back stack.
		Module.callBibleDefault(this);
		Module.runQueue(this);
		finish();
	}
	
	protected void displayRoller() {
		this.mKey4.setVisibility(View.VISIBLE);
		this.mKey1.setVisibility(View.GONE);
		mTitle.setText(R.string.eb_roller_title_text);
		// From the book page it slides back one page. From any other page it jumps straight to
		// page 0 with setDisplayedChild.
		if (mCurrentViewIndex == BOOK_SELECT_VIEW)
			animateNewPageFromLeft();
		else mFlipper.setDisplayedChild(TRANS_SELECT_VIEW);
		mCurrentViewIndex = TRANS_SELECT_VIEW;
	}
	
	protected void displayTableBook() {
		mTabler.showBooksTable();
		 
		this.mKey4.setVisibility(View.GONE);
		this.mKey1.setVisibility(View.VISIBLE);

		mTitle.setText(R.string.eb_table_book_title);
		
		// From the roller it steps forward to page 1, from chapters it steps back to page 1, and
		// otherwise it jumps directly.
		switch (mCurrentViewIndex) {
		case TRANS_SELECT_VIEW:
			animateNewPageFromRight();
			break;
		case CHAP_SELECT_VIEW:
			animateNewPageFromLeft();
			break;
		default:
			mFlipper.setDisplayedChild(BOOK_SELECT_VIEW);
		}
		mCurrentViewIndex = BOOK_SELECT_VIEW;
	}

	protected void displayTableChapter(String book) {
		mTabler.setupChaptersTable(book);
		this.showTableChapter();
	}
	
	protected void displayTableChapter(int bookIndex) {
		mTabler.setupChaptersTable(bookIndex);
		this.showTableChapter();
	}
	
	private void showTableChapter() {
		this.mKey4.setVisibility(View.GONE);
		this.mKey1.setVisibility(View.VISIBLE);
		
		mTitle.setText(Sys.d.str(R.string.eb_table_chapter_title));
		
		// When the chapter page is already showing, such as when a new book is chosen through the
		// preview, the refreshed table is shown with no slide.
		if (mCurrentViewIndex == CHAP_SELECT_VIEW)
			instantNewPage(CHAP_SELECT_VIEW);
		else {
			animateNewPageFromRight(CHAP_SELECT_VIEW);
			mCurrentViewIndex = CHAP_SELECT_VIEW;
		}
	}
	
	private void instantNewPage(int index) {
		// Clearing both animations makes the page swap immediate.
		mFlipper.setInAnimation(null);
		mFlipper.setOutAnimation(null);
		mFlipper.setDisplayedChild(index);
	}

	private void animateNewPageFromRight(int index) {
		mFlipper.setInAnimation(inFromRightAnimation());
		mFlipper.setOutAnimation(outToLeftAnimation());
		mFlipper.setDisplayedChild(index);
	}
	
	private void animateNewPageFromRight() {
		mFlipper.setInAnimation(inFromRightAnimation());
		mFlipper.setOutAnimation(outToLeftAnimation());
		mFlipper.showNext();
	}
	
	private void animateNewPageFromLeft() {
		mFlipper.setInAnimation(inFromLeftAnimation());
		mFlipper.setOutAnimation(outToRightAnimation());
		mFlipper.showPrevious();
	}
	
	private Animation inFromRightAnimation() {
		// Moves the incoming page from one parent width on the right to its place, with no
		// vertical motion.
		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(mTransitionPeriod);
		return inFromRight;
		}
		private Animation outToLeftAnimation() {
		// Moves the outgoing page from its place to one parent width on the left.
		Animation outtoLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoLeft.setDuration(mTransitionPeriod);
		return outtoLeft;
		}
		private Animation inFromLeftAnimation() {
		// Mirrors inFromRightAnimation: the incoming page starts one parent width to the left.
		Animation inFromLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromLeft.setDuration(mTransitionPeriod);
		return inFromLeft;
		}
		private Animation outToRightAnimation() {
		// Moves the outgoing page off to the right. It is paired with inFromLeftAnimation for
		// backward steps.
		Animation outtoRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoRight.setDuration(mTransitionPeriod);
		return outtoRight;
	}
	
}
