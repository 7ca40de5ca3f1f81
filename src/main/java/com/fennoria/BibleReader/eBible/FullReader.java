/*
 * Full-screen reading page that adds title taps and a function key on top of the menu reader.
 * Tapping a title opens InBibleSelector with a mode string as the intent data. Its result code
 * then decides whether this page finishes, stays as it is, or jumps to the returned position.
 * hasSideMenu picks the function key's icon, the dialog it opens, and whether settings are saved
 * on pause.
 */
package com.fennoria.BibleReader.eBible;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.Setting.ReadControlList;
import com.fennoria.BibleReader.Setting.ReadControlView;
import com.fennoria.BibleReader.System.Alert;
import com.fennoria.BibleReader.System.MasterControl;
import com.fennoria.BibleReader.System.ReaderStatus;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.eBible.Server.LogCenter;

public class FullReader extends AddMenuReader implements View.OnClickListener
{	
	private TextView mTitleLeft, mTitleRight;
	private ImageView mFuncKey, mMenuButton;

	private int mCurrentToggleNotesRes = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitleLeft = (TextView) findViewById(R.id.title1);
		mTitleLeft.setOnClickListener(this);
		mTitleRight = (TextView) findViewById(R.id.title2);
		mTitleRight.setOnClickListener(this);
		mFuncKey = (ImageView) findViewById(R.id.eb_homekey);
		mFuncKey.setOnClickListener(this);
		
		// The on-screen menu button gets a click listener only on API 11 and above.
		mMenuButton = (ImageView) findViewById(R.id.eb_selection_button);
		if(Build.VERSION.SDK_INT >= 11)
			mMenuButton.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {	
		Cat.d("FullReader", "onActivityResult and resultCode = "+resultCode);
		super.onActivityResult(requestCode, resultCode, intent);	
		switch(requestCode) {
		case REQUEST_SELECTOR:
			switch(resultCode) {
			// finish() falls through to the RESULT_DISCARD break, and a discard leaves the page
			// unchanged.
			case RESULT_FINISH:
				finish();			
			case RESULT_DISCARD:
				break;
				
			case RESULT_CHANGE:
				// The data is a position string built by the selector. setBookIndex parses it into
				// the shared reader status, then the view jumps there and the history log is
				// updated.
				String uriString = intent.getDataString();
				if(uriString != null) {
					ReaderStatus reader = Sys.d.reader;
					reader.setBookIndex(uriString);
					rm.gotoBook(reader.book, reader.chapter, reader.verse); 
					LogCenter.updateReaderHistory(reader.book, reader.chapter, reader.verse);	
				}
				break;
			}
			
			break;
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// The icon is changed only once the master control instance exists.
		if(MasterControl.getMasterInstance() != null) {
			if(hasSideMenu())
				mFuncKey.setImageResource(R.drawable.eb_menu);
			else
				mFuncKey.setImageResource(R.drawable.edb_notes_show_button);
		}
	}
	
	@Override
	public void onPause()
	{			
		super.onPause();  
		
		// Without the side menu, control changes come from the list dialog, so the settings are
		// written out here.
		if(!hasSideMenu())
			MasterControl.d.saveSettings();
	}
	
	/**
	 * Respond to the clicks action.
	 * 
	 * @param view: the view that has been clicked by user. 
	 * */
	@Override
	public void onClick(View view)
	{
		if( view.equals(mTitleLeft) ) 
		{		
			callInBibleSelector(InBibleSelector.SELECT_TRANS_ONLY);	
		}
		
		if( view.equals(mTitleRight) ) 
		{
			callInBibleSelector(InBibleSelector.SELECT_BOOK_CHAPTER);	
		}		
		
		if(view.equals(mFuncKey))
		{
			// With a side menu, the control view is shown as a dialog with the reading manager as
			// its callback. Otherwise a list of controls is shown; it is applied to
			// MasterControl.d and the marks are redrawn only when the user confirms. An empty list
			// gets a notice instead.
			if(hasSideMenu()) {
				ReadControlView menu = ReadControlView.createForMenu(this);
	    		menu.callback = rm;//need implement of click callback
				menu.presentDialog(rm.getMainView(), true);
			} else {
				final ReadControlList control = new ReadControlList(this);
	        	control.bulidContent();
	        	if(control.hasList())
	        		Alert.box(this, R.string.eb_set_controls, control.getListView(), R.string.eb_dialog_set, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							control.updateStatusToControl(MasterControl.d);
							rm.refreshActionMarksAndAlign(true);
						}
					});
	        	else
	        		Alert.box(this, R.string.eb_set_controls, R.string.eb_set_controls_not_available, null);       	
			}
		}
		// Going through onKeyDown makes the button share the menu key's 300 ms guard and selection
		// toggle.
		if(view == mMenuButton)
			this.onKeyDown(KeyEvent.KEYCODE_MENU, null);
	}
	
	/**
	 * The mode string travels as the intent's data URI, which InBibleSelector reads back with
	 * getDataString.
	 */
	private void callInBibleSelector(String title) {
		Intent it = new Intent(this, InBibleSelector.class);
		it.setAction(Intent.ACTION_VIEW);
		it.setData(Uri.parse(title));
		startActivityForResult(it, REQUEST_SELECTOR);
	}
}
