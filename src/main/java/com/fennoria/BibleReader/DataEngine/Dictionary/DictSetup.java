/*
 * Shows every dictionary resource in a multiple-choice ListView, each checked when it is enabled,
 * and writes the user's choices back to the resources by list position. bulidContent() must be
 * called first, because it creates mList. Writing back keeps at least one dictionary enabled and
 * then has Sys.d update the inactive dictionaries.
 */
package com.fennoria.BibleReader.DataEngine.Dictionary;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.fennoria.BibleReader.DataEngine.R;
import com.fennoria.BibleReader.System.DictInfo;
import com.fennoria.BibleReader.System.Sys;

public class DictSetup {
	
	private Context mContext;
	private ListView mList;
	private ArrayAdapter<String> mAdapter;
	
	public DictSetup(Context context) {
		mContext = context;
	}
	
	public ListView getListView() {
		return mList;
	}
	
	public void bulidContent() {
		mList = new ListView(mContext);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mList.setCacheColorHint(0);
		mList.setBackgroundColor(Color.WHITE);
		
		// List position i stands for dictionary resource i, which updateStatusToResources relies
		// on.
		String[] names = new String[Sys.d.dictResources.size()];
		boolean[] boolValues = new boolean[names.length];
		for (int i=0; i<names.length; ++i) {
			DictInfo resource = Sys.d.dictResources.get(i);
			names[i] = resource.shortname;
			boolValues[i] = resource.enable;
		}
		
		mAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_multiple_choice, names);
		mList.setAdapter(mAdapter);
		
		for (int i = 0; i < names.length; i++) {
			mList.setItemChecked(i, boolValues[i]);
		}
	}
	
	/**
	 * Counts the checked positions from 0 to size()-1 of the checked-item array.
	 */
	public int getNumberOfChecked() {
		SparseBooleanArray checkedPositions = mList.getCheckedItemPositions();
		int numOfChecked = 0;
		for (int i = 0; i < checkedPositions.size(); i++) {
			if (checkedPositions.get(i) == true) {
				numOfChecked++;
			} 
		}
		return numOfChecked;
	}
	
	public void updateStatusToResources() {
		SparseBooleanArray checkedPositions = mList.getCheckedItemPositions();
		int hasChoice = 0;
		for (int i = 0; i < checkedPositions.size(); i++) {
			// Each position's check state becomes that resource's enable flag.
			Sys.d.dictResources.get(i).enable = checkedPositions.get(i);
			hasChoice |= checkedPositions.get(i)? 1 : 0;
		}
		// With nothing checked, the first resource is enabled anyway and a toast names it.
		if (hasChoice == 0 && Sys.d.dictResources.size() != 0){
			DictInfo resource = Sys.d.dictResources.get(0);
			resource.enable = true;
			Toast.makeText(mContext, String.format(Sys.d.str(R.string.ed_dict_must_choose_one_format), resource.shortname), Toast.LENGTH_SHORT).show();
		}
		Sys.d.updateInactiveDictionary();
	}
}
