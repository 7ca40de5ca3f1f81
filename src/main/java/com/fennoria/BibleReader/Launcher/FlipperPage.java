/*
 * Base activity for swipeable pages held in a ViewFlipper, with one optional indicator image per
 * page. A subclass calls setupPage once its layout is set; until then there is no gesture detector
 * and touches go to the normal handlers. Every touch is then fed to a GestureDetector whose fling
 * listener moves one page left or right, swaps the outgoing and incoming indicator transitions and
 * calls the onPage hook. Slide duration is rescaled from the screen width on create and on each
 * orientation change.
 */
package com.fennoria.BibleReader.Launcher;

import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.fennoria.BibleReader.Common.Tools.Cat;
import com.fennoria.BibleReader.System.Sys;
import com.fennoria.BibleReader.UI.R;
import com.fennoria.BibleReader.eazi.EZActivity;

public class FlipperPage extends EZActivity {
	private int currentPage = 0;
	/**
	 * Swipe limits compare raw pixel coordinates from MotionEvent; velocity is in the units
	 * GestureDetector reports.
	 */
	private final int SWIPE_MIN_DISTANCE = 10;
	private final int SWIPE_MAX_OFF_PATH = 250;
	private final int SWIPE_THRESHOLD_VELOCITY = 10;
    private final float TRANSITION_PERIOD = 200;
    
	private GestureDetector gestureDetector = null;
	private ViewFlipper flipper = null;
	private TransitionDrawable[] indicators;
    
    /**
     * Starts at 200 and is replaced by setTransitionSpeed in onCreate; it times both the slide
     * animations and the indicator fades.
     */
    private int mTransitionPeriod = (int) TRANSITION_PERIOD;
    private int mPageNum = 0;
    private boolean mCyclingMode = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTransitionSpeed(getResources().getConfiguration().orientation);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the activity uses a fade instead of the default window transition.
		overridePendingTransition(R.anim.ed_fade_in, R.anim.ed_fade_out);
	}

	/**
	 * Needs the layout already set, since it looks up ui_flipper and the indicator views. Page
	 * count comes from pageIndicators.length and a zero entry means that page has no indicator.
	 * Each non-zero id must be an ImageView showing a TransitionDrawable, and entry 0 must be
	 * non-zero because its transition starts at once to mark page 0.
	 */
	public void setupPage(int totalPage, int[] pageIndicators, boolean cycling) {
		flipper = (ViewFlipper)findViewById(R.id.ui_flipper);
		gestureDetector = new GestureDetector(new UIGestureDetector());
		mPageNum = pageIndicators.length;
		indicators = new TransitionDrawable[mPageNum];
    	for (int i = 0; i < mPageNum; i++) {
    		if (pageIndicators[i] == 0) {
    			indicators[i] = null;
    		} else {
    			indicators[i] = (TransitionDrawable)((ImageView)findViewById(
    					pageIndicators[i])).getDrawable();
    		}
    	}
    	mCyclingMode = cycling;
    	indicators[0].startTransition(100);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setTransitionSpeed(newConfig.orientation);
	}
	
	private void setTransitionSpeed(int orientation) {
		// Duration grows with screen width: with wPortrait 720 and density() 1.5,
		// 200*720/(320*1.5) gives 300 ms, while width 320 at density 1 keeps 200.
		mTransitionPeriod = (int) (orientation == Configuration.ORIENTATION_PORTRAIT ?
				TRANSITION_PERIOD * Sys.d.wPortrait / (320 * Sys.d.density()) :
					TRANSITION_PERIOD * Sys.d.wLandscape / (320 * Sys.d.density()));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			return gestureDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children handle the event first, but the detector still sees every event, and once
		// setupPage has run its result replaces theirs.
		boolean event = super.dispatchTouchEvent(ev);
		if (gestureDetector != null) {
			return gestureDetector.onTouchEvent(ev);
		}
		return event;
	}
	
	private Animation inFromRightAnimation() {
		// Offsets are fractions of the parent width: the incoming page starts one full width to
		// the right and slides to zero.
		Animation inFromRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(mTransitionPeriod);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}
	
	private Animation outToLeftAnimation() {
		Animation outtoLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoLeft.setDuration(mTransitionPeriod);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}
	
	private Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromLeft.setDuration(mTransitionPeriod);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}
	
	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoRight.setDuration(mTransitionPeriod);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
	
	protected void onPage(int page){}
	
    class UIGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, 
				float velocityX, float velocityY) {
			// Any exception thrown while paging is caught and dropped.
			try {
				if (mPageNum < 1) {
					return false;
				}
				// A fling drifting more than 250 pixels vertically is ignored.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                	return false;
                }
				// right to left swipe 
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && 
						Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Without cycling, a left swipe on the last page does nothing.
					if (mCyclingMode || currentPage != mPageNum - 1) {
						flipper.setInAnimation(inFromRightAnimation());
						flipper.setOutAnimation(outToLeftAnimation());
						flipper.showNext();
						if (indicators[currentPage] != null) {
							indicators[currentPage].reverseTransition(mTransitionPeriod);
						}
						// Wraps in cycling mode: with 3 pages, page 2 goes to 0.
						currentPage = currentPage == mPageNum - 1 ? 0 : currentPage + 1;
						if (indicators[currentPage] != null) {
							indicators[currentPage].startTransition(mTransitionPeriod);
						}
					}
					
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && 
							Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (mCyclingMode || currentPage != 0) {
						flipper.setInAnimation(inFromLeftAnimation());
						flipper.setOutAnimation(outToRightAnimation());
						flipper.showPrevious();
						if (indicators[currentPage] != null) {
							indicators[currentPage].reverseTransition(mTransitionPeriod);
						}
						// With 3 pages in cycling mode, page 0 goes back to 2.
						currentPage = currentPage == 0 ? mPageNum - 1 : currentPage - 1;
						Cat.v("MainMenu", "currentPage=" + currentPage);
						if (indicators[currentPage] != null) {
							indicators[currentPage].startTransition(mTransitionPeriod);
						}
					}
				}
				// Runs for every fling that passes the checks above, even when the page did not
				// change.
				onPage(currentPage);
			} catch (Exception e) {
			}
			// False is returned for every fling, so it is never reported as consumed.
			return false;
		}
    }	
}
