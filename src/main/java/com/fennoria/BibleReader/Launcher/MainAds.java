/*
 * Rotates promotion images in an image view on top of what MainCall provides. Each tick takes the
 * next entry from the shared promoter, shows its cached image, keeps its link for clicks and
 * schedules itself again ten seconds later. Resuming restarts the rotation at once, while pausing
 * leaves the loop running but makes each tick do nothing. An orientation value of 2 hides the
 * view.
 */
package com.fennoria.BibleReader.Launcher;

import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.fennoria.BibleReader.Cloud.CBPromotion;
import com.fennoria.BibleReader.System.PathDefs;
import com.fennoria.BibleReader.UI.R;

public class MainAds extends MainCall {
	//---------------------------------------------------------------------------------------------
	// Values
	//---------------------------------------------------------------------------------------------
	private static final String PROMOTION_FLAG = "Click promotion";
	private static final int RUNNING_DELAY = 10000; // 10 seconds
	
	//---------------------------------------------------------------------------------------------
	// Variables
	//---------------------------------------------------------------------------------------------
	private CBPromotion mPromoter;
	private ImageView mPromoteView;
	private boolean mSkipAds;
	private boolean mPauseAds = false;
	private String mTarget;
	private final Runnable postShowAds = new Runnable() {
		@Override
		public void run() {
			showAds();
		}
	};

	//---------------------------------------------------------------------------------------------
	// Main 
	//---------------------------------------------------------------------------------------------
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPromoter = CBPromotion.instance;
		// loadAds shows nothing until the promoter reports isReady.
		mPromoter.makeItReady();
    }
	
    @Override
	protected void onResume() {
    	super.onResume();
    	// The view is looked up only once; a layout without it leaves the field null, and every
    	// tick then skips the update.
    	if (mPromoteView==null) {
    		mPromoteView = (ImageView) findViewById(R.id.ui_promote_view);
    		if (mPromoteView!=null) {
	    		mPromoteView.setOnClickListener(this);
	    		// onClick compares the tag by reference with this same constant to recognise
	    		// clicks on the promotion view.
	    		mPromoteView.setTag(PROMOTION_FLAG);
    		}
    	}
    	mPauseAds = false;
		loadAds();
    }
	
    @Override
	public void onPause() {
    	super.onPause();
    	mPauseAds = true;
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only hides the view; when the orientation leaves 2 the flag clears, and the next tick
		// makes the view visible again.
		mSkipAds = newConfig.orientation == 2 && mPromoteView!=null;
		if (mSkipAds) {
			mPromoteView.setVisibility(View.GONE);
		}		
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view.getTag()==PROMOTION_FLAG) {
			callPromotion();
		}
	}
	
	private void callPromotion() {
		// No target is set while the view is hidden, paused or has no entry, so the click does
		// nothing then.
		if (mTarget!=null) {
			com.fennoria.BibleReader.System.Module.browse(this, mTarget);
		}
	}

	//---------------------------------------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------------------------------------
	public void loadAds() {
		// When the promoter is not ready nothing is scheduled, so rotation waits for a later
		// resume that finds it ready.
		if (mPromoter.isReady()) {
			mSkipAds = getResources().getConfiguration().orientation == 2;
			showAds();
			mPromoter.refresh();
		}
	}
		
	private void showAds() {
		String f, l;
		String[] row;
		
		// Cleared first, so a click while paused opens nothing.
		mTarget = null;
		if (!mPauseAds && mPromoteView!=null) {
			row = mPromoter.next();
			if (row!=null && !mSkipAds) {
				mPromoteView.setVisibility(View.VISIBLE);
				l = PathDefs.getCachePath("ads", false);
				if (l!=null) {
					// row[0] is the image file name inside the ads cache folder, and row[2] below
					// is the link passed to browse.
					f = l+"/"+row[0];
					// decodeFile returns null for a missing or unreadable file, which leaves the
					// view without an image while the link still applies.
					mPromoteView.setImageBitmap(BitmapFactory.decodeFile(f));
				}
				mTarget = row[2];
			} else {
				mPromoteView.setVisibility(View.GONE);
				mTarget = null;
			}
		}
		// A pending call is dropped first, so one loop runs; it keeps running while paused or
		// hidden and only skips the update.
		mHandler.removeCallbacks(postShowAds);
		mHandler.postDelayed(postShowAds, RUNNING_DELAY);
	}
}
