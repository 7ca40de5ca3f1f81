/*
 * Base reading activity that keeps the current position in the shared Sys.d.reader and opens one
 * or two translation windows through ReadingManager, driving it from each lifecycle callback. An
 * ACTION_VIEW intent with a position and optional translation extras is checked on a clone before
 * it replaces the shared status. A restore or a null intent just reopens the shared status.
 * Stopping parks the status under a pause key that restart, save and destroy then use, and audio
 * that starts on another chapter moves the view there.
 */
package com.fennoria.BibleReader.eBible;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.DataEngine.NotePad.NPadDatabase;
import com.fennoria.BibleReader.DataEngine.Player.BiblePlayer;
import com.fennoria.BibleReader.System.ReaderStatus;
import com.fennoria.BibleReader.System.StudyNotesInfo;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.Server.LogCenter;
import com.fennoria.BibleReader.eazi.EZActivity;

import java.util.ArrayList;

/**
 * The basic layout of reading page, responsible to open and control reading service.
 */

public class Reader extends EZActivity implements BiblePlayer.OnAudioStartListener 
{			
	private final String STATUS = "Reader Status",
	RESTORE = "Reader need to be restored",
	PAUSEKEY = "Pause record key",
	READEROBJECT = "Reader object";
	
	private boolean paragraphBook = true;
	private int mPauseRecordKey = 0;
	private boolean mMenuKeyEnable = true;
	private long mIntroInstanceId = 0L;
	/**
	 * Result codes shared with the selectors: discard keeps the page, change carries a new
	 * position, and finish closes the reader too.
	 */
	public static final int RESULT_DISCARD = 5000, RESULT_CHANGE = 5100, RESULT_FINISH = 5200;
	
	protected ReadingManager rm;
	protected final int REQUEST_SELECTOR = 2, REQUEST_INTRODUCTION = 3;
	
	protected Handler mHandler;

	/**
	 * True only above API 13.
	 */
	public static boolean hasSideMenu() {
		return Sys.currentSDK() > 13;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		
		Sys.init(this);
		
		Cat.d("Reader","Reader- create new ");		

		mHandler = new Handler();

		if(rm == null) {
			rm = new ReadingManager(this);
		}	
		
		String action = null;		
		if( savedInstanceState != null )
			action = savedInstanceState.getString(STATUS);			

		// A restore replaces the shared status with the serialized copy and passes a null intent,
		// so the launch intent is not applied again.
		if( action != null && action.equals( RESTORE ) ) {
			if(savedInstanceState != null) {
				Sys.d.reader = (ReaderStatus) savedInstanceState.getSerializable(READEROBJECT);
				Sys.d.reader.restoreInfo(); //do restore for new coming activity instance
			}
			onNewIntent(null);
		} else {		
			onNewIntent(getIntent());
		}						
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		rm.onResume();	
		
		BiblePlayer ap = BiblePlayer.getInstance(this);
		// Database-sourced audio is stopped on return; other sources are set from the history.
		if(ap.isDatabaseAudioSource())
			ap.stop();
		else
			ap.setFromHistory();
		ap.setOnAudioStartListener(this);
	}	

	@Override
	public void onPause()
	{
		super.onPause();
		
		NPadDatabase.getInstance().release();
		
        overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);	
              
        rm.onPause();
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); //don't stop audio if just screen off
        if(pm.isScreenOn()) {
        	BiblePlayer ap = BiblePlayer.getInstance(this);
        	ap.stop();
        }
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// The key from onReaderStop lets onRestart restore that state and lets save and destroy
		// drop it; it is reset to 0 after a restart.
		mPauseRecordKey = Sys.d.onReaderStop();
		
		Cat.d("Reader","Reader- stop with key "+mPauseRecordKey);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		Sys.d.onReaderRestart(mPauseRecordKey);
		Cat.d("Reader","Reader- restart key="+mPauseRecordKey+"with trans "+Sys.d.reader.translation1+" and chapter "+Sys.d.reader.chapter);
		mPauseRecordKey = 0;
		rm.setupLogCenterView();
	}
	
	/**
	 * To setup or re-do the reader after get a new intent.
	 * 
	 * intent can be null, then just operate inside current reader object.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if(intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
			String position = intent.getDataString();
			if(position != null) {
				String trans1 = intent.getStringExtra("TranslationFirst");
				String trans2 = intent.getStringExtra("TranslationSecond");	
				
				Cat.v("Reader", "trans1="+(trans1 == null?"null":trans1));
				Cat.v("Reader", "trans2="+(trans2 == null?"null":trans2));
				
				ReaderStatus tempStatus = Sys.d.reader.clone();					
				// With no translation extras, only the position is checked. Otherwise each given
				// translation must be accepted: for example, trans1 A with trans2 null needs
				// setTranslation1(A) to be non-null and setBookIndex(position) to be true.
				boolean hasChapter = trans1 == null && trans2 == null;
				if(!hasChapter) {
					hasChapter = tempStatus.setTranslation1(trans1) != null || trans1 == null;
					hasChapter &= tempStatus.setTranslation2(trans2) != null || trans2 == null;
				}
				hasChapter &= tempStatus.setBookIndex(position);

				// On failure, the shared status and the open windows are left untouched.
				if(!hasChapter) {
					Toast.makeText(this, R.string.ed_no_trans_or_chapter, Toast.LENGTH_LONG).show();
					return; //the Chapter not exist, failed to navigate data
				} else {			
					Sys.d.reader = tempStatus;
				}
			}
		}
		paragraphBook = Sys.d.reader.paragraph;
		openBooks(Sys.d.reader);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(this.STATUS, RESTORE);
		
		// A pending pause record is saved in preference to the live status, and it is removed from
		// Sys.d.
		ReaderStatus reader = Sys.d.removeReaderPauseRecord(mPauseRecordKey);
		if(reader == null)
			outState.putSerializable(this.READEROBJECT, Sys.d.reader);
		else
			outState.putSerializable(this.READEROBJECT, reader);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		rm.closeBible();
		
		Sys.d.removeReaderPauseRecord(mPauseRecordKey);

		Cat.v("Reader","reader destroy");
	}	
	

	@Override
	public synchronized boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_MENU:
			// Menu presses within 300 ms of the last toggle are ignored, but the key is still
			// consumed.
			if(mMenuKeyEnable) {
				mMenuKeyEnable = false;
				rm.getActionServer().toggleDefaultSelection();
				mHandler.postDelayed(new Runnable() {				
					@Override
					public void run() {
						mMenuKeyEnable = true;
					}
				}, 300);
			}
			return true;	
			
		default:
			return super.onKeyDown(keyCode, msg);
		}
	}
	
	@Override
	public void onAudioStart(String book) {
		// Expects "book.chapter". For example, "X.3" gives chapter 3 and moves the view only if
		// the reader is not already at X chapter 3; other shapes or a non-numeric chapter are
		// ignored.
		String[] split = book.split("\\.");
		if(split.length != 2)
			return;
		int chapter = 0;
		try {
			chapter = Integer.valueOf(split[1]);
		} catch (NumberFormatException e) {
			return;
		}					
		if(!(Sys.d.reader.book.equals(split[0]) && Sys.d.reader.chapter == chapter))
			rm.gotoBook(split[0], chapter);
	}	

	public void openBooks(ReaderStatus reader) {
		rm.showWindow(reader.translation1 != null, reader.translation2 != null);
		rm.setWindowViewType(reader.paragraph ? 2 : 3);
		rm.setWindowViewType(reader.updown ? 5 : 4);
		// openBible2 runs only if openBible1 succeeds, and the jump happens only when both do.
		if(rm.openBible1(reader.translation1) && rm.openBible2(reader.translation2)) {
			rm.gotoBook(reader.book, reader.chapter, reader.verse);
		}
	}	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			rm.onWindowFocusChanged();
			// Both windows, 0 and 1, log their position each time the page regains focus.
			LogCenter.updateReaderHistory(0, Sys.d.reader.translation1, Sys.d.reader.book, Sys.d.reader.chapter, Sys.d.reader.verse);
			LogCenter.updateReaderHistory(1, Sys.d.reader.translation2, Sys.d.reader.book, Sys.d.reader.chapter, Sys.d.reader.verse);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {	
		super.onConfigurationChanged(newConfig);
		rm.onOrientationChanged();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo)  
	{  
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only views without a tag get the study-notes menu, listing the resources with content in
		// the current book; each item id is the resource index plus one.
		if(v.getTag() == null)
		{
			menu.setHeaderTitle(Sys.d.str(R.string.ed_change_studynotes));			
			String book = Sys.d.reader.book;
			ArrayList<StudyNotesInfo> snotes = Sys.d.snotesResources;
			if(snotes.isEmpty())
				closeContextMenu();
			else {
				menu.clear();
				for(int i = 0; i < snotes.size(); i++)
					if(snotes.get(i).hasContentAtBook(book))
						menu.add(0,i+1,0,snotes.get(i).shortname);
			}
			// If no resource has content for this book, the menu is empty and a toast says so.
			if(menu.size() == 0)
				Toast.makeText(this, R.string.eb_menu_no_snotes_changeable, Toast.LENGTH_LONG).show();
		}
	} 
	
	@Override
	public boolean onContextItemSelected(MenuItem item)  
	{ 
		super.onContextItemSelected(item);
		// Undoes the +1 from onCreateContextMenu; for example, id 3 selects resource 2.
		int resourceIndex = item.getItemId() - 1; 
		Sys.d.activeStudyNotes = Sys.d.snotesResources.get(resourceIndex).id;		
		Sys.d.updateActiveStudyNotes();	
		rm.getActionServer().popupStudyNotes();
		return false;  
	}
}
