/*
 * Builds a multiple-choice list of reader display toggles, showing only those the reader's
 * switches support, and writes the checked states back to a MasterControl. bulidContent must run
 * before getListView, hasList or updateStatusToControl. It creates the list and the arrays that
 * map each list row to a toggle index.
 */
package com.fennoria.BibleReader.Setting;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.FunctionSwitches;
import com.fennoria.BibleReader.System.MasterControl;
import com.fennoria.BibleReader.System.Sys;

public class ReadControlList{
	/**
	 * Subtracted from the title count before the available switches are added back. With five
	 * titles and a value of 5, the size equals numberOfSwitchesAvailable.
	 */
	private final int SEC_INDEX = 5;
	private final int[] s1AllTitles = { R.string.ed_rcc_hidden_notes, R.string.ed_rcc_hidden_strongs, 
			R.string.ed_rcc_hidden_pronunciation, R.string.ed_rcc_hidden_ruby, R.string.ed_rcc_baptist_enabled};
	private Context mContext;
	private String[] titles;
	/**
	 * Maps each list row to its position in s1AllTitles, which picks the control call.
	 */
	private int[] indices;
	private boolean[] status;
	
	private ListView mList;
	private ArrayAdapter<String> mAdapter;
	
	public ReadControlList(Context c){
		mContext = c;
	}
	
	public ListView getListView(){
		return mList;
	}
	
	/**
	 * False until bulidContent has built the titles.
	 */
	public boolean hasList(){
		return titles != null && titles.length > 0;
	}
	
	/**
	 * Toggle i is kept only when its switch flag is set, and rows are packed. With notes off, row
	 * 0 holds toggle index 1.
	 */
	private void buildTitles(){
		FunctionSwitches s = Sys.d.reader.getSwitches();
		int size = s1AllTitles.length-SEC_INDEX+s.numberOfSwitchesAvailable();
		titles = new String[size];
		indices = new int[size];
		status = new boolean[size];
		
		int index = 0;
		
		for(int i = 0; i < s1AllTitles.length; i++){
			if( (i == 0 && s.hasNotesPopup) ||
				(i == 1 && s.hasStrongPopup) ||
				(i == 2 && s.hasPronunciationPopup) ||
				(i == 3 && s.hasRubySwitch) ||
				(i == 4 && s.hasBaptistSwitch) ||
				(i > 4) ){
				titles[index] = Sys.d.str(s1AllTitles[i]);
				indices[index] = i;
				index++;
			}
		}
	}
	
	public void bulidContent(){
		mList = new ListView(mContext);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setCacheColorHint(Color.TRANSPARENT);
		mList.setBackgroundColor(Color.WHITE);
		
		buildTitles();
		MasterControl c = MasterControl.d;
		
		for(int i = 0; i < titles.length; i++){
			boolean state = false;
			
			// Indices 0 to 3 are passed on as mark numbers; index 4 uses the separate baptist
			// flag.
			switch(indices[i]){
			case 0: 
			case 1:	
			case 2:	
			case 3:	
				state = c.isMarkHidden(indices[i]);
				break;
			case 4:
				state = c.isBaptistEnabled();
				break;
			}
			status[i] = state;
		}
		
		mAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_list_item_multiple_choice,
				titles);
		mList.setAdapter(mAdapter);
		
		// Checked states are set after the adapter is attached, so the list has rows to check.
		for(int i = 0; i < titles.length; i++){
			mList.setItemChecked(i, status[i]);
		}
	}
	
	/**
	 * Sets every control value from the checked positions, updates status to match, and saves once
	 * at the end.
	 */
	public void updateStatusToControl(MasterControl c){
		SparseBooleanArray sb = mList.getCheckedItemPositions();
		
		for(int i = 0; i <sb.size(); i++){
			boolean val = sb.get(i);
			
			switch(indices[i]){
			case 0: 
			case 1:	
			case 2:	
			case 3:	
				if(val) c.hideMark(indices[i]);
				else c.showMark(indices[i]);
				break;
			case 4:
				c.setBaptistEnabled(val);
				break;
			}
			status[i] = val;
		}
		
		c.saveSettings();
	}
}
