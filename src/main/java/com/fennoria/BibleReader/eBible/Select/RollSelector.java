/*
 * Couples two scrolling selectors that pick a first and an optional second Bible translation. The
 * constructor sorts the bibles by short name, ignoring case, and builds parallel name and id
 * lists. Only the second selector's list gets a trailing ----- entry, which stands for no
 * translation. onSelected keeps the two picks apart by advancing the other selector when both land
 * on the same index, then forwards the event. updateSelection must run before the getters, turning
 * positions into ids and ----- into null.
 */
package com.fennoria.BibleReader.eBible.Select;

import com.fennoria.BibleReader.System.BibleInfo;
import com.fennoria.BibleReader.System.Sys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RollSelector implements SelectorView.OnSelectedListener {
    public static final String CHAPTER_FORMAT = "Chapter.%d";
    private SelectorView.OnSelectedListener mMasterScreen;
    private SelectorView mSelectT1;
    private SelectorView mSelectT2;
    private ArrayList<String> mStrSet0;
    private ArrayList<String> mStrSet1;
    private ArrayList<String> mIdSet;
    private String mTranslation1;
    private String mTranslation2;

    public RollSelector(ArrayList<BibleInfo> aBibles,
    		SelectorView aSelectT1, 
    		SelectorView aSelectT2, 
    		SelectorView.OnSelectedListener aCallback) {
    	mMasterScreen = aCallback;
        mStrSet0 = new ArrayList<String>();
        mIdSet = new ArrayList<String>();
	    Collections.sort(aBibles, new Comparator<BibleInfo>() {
	    	 public int compare(BibleInfo t1, BibleInfo t2) {
	    	 return t1.shortname.compareToIgnoreCase(t2.shortname);
	    	 }});
        for (BibleInfo mb: aBibles) {
        	mStrSet0.add(mb.shortname);
        	mIdSet.add(mb.id);
        }
    	// Appended to the ids too, so the extra entry in the second list maps to the same index.
    	mIdSet.add("-----");
        // A copy, so adding the none entry leaves the first selector's list unchanged.
        mStrSet1 = (ArrayList<String>)mStrSet0.clone();
        mStrSet1.add("-----");

        mSelectT1 = aSelectT1;
        mSelectT1.setDataSet(mStrSet0, (int)(30*Sys.d.density()), false);
        mSelectT1.setOnSelectedListener(this);

        mSelectT2 = aSelectT2;
        mSelectT2.setDataSet(mStrSet1, (int)(30*Sys.d.density()), true);
        mSelectT2.setOnSelectedListener(this);
}

    public void init(String aId1, String aId2)
    {
       	// A null id selects the none entry.
       	if (aId1 == null) aId1 = "-----";
    	if (aId2 == null) aId2 = "-----";

        int i1 = mIdSet.indexOf(aId1);
        int i2 = mIdSet.indexOf(aId2);

        mSelectT1.setPosition(i1);
        mSelectT2.setPosition(i2);
    }

	public synchronized void updateSelection() {
		mTranslation1 = mIdSet.get(mSelectT1.getPosition());
		mTranslation2 = mIdSet.get(mSelectT2.getPosition());

		if (mTranslation2 != null && mTranslation2.equals("-----")) {
			mTranslation2 = null;
		}
	}

	public String getTranslation1() {
		return mTranslation1;
	}

	public String getTranslation2() {
		return mTranslation2;
	}

	public void onSelected(SelectorView aSelector, int aIndex) {
    	if (aSelector == mSelectT1 && mSelectT2.getPosition() == aIndex) {
    		mSelectT2.moveToNext();
    	}

    	if (aSelector == mSelectT2 && mSelectT1.getPosition() == aIndex) {
    		mSelectT1.moveToNext();
    	}

    	if (mMasterScreen != null) {
    		mMasterScreen.onSelected(aSelector, aIndex);
    	}
	}
}
