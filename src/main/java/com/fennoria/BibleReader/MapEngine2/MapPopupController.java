/*
 * Hosts a MapPopup inside the map_popup layout of a parent view and slides the parent in and out.
 * mOpenPopup holds the current state: popMenu shows the layout and plays the push-in animation,
 * and pushMenu plays the push-out animation. A shared listener hides the supporter view when
 * closing starts and shows it again when opening ends. It also hides the layout when closing ends,
 * and dismissing the popup closes it through pushMenu.
 */
package com.fennoria.BibleReader.MapEngine2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.fennoria.BibleReader.MapEngine.R;
import com.fennoria.BibleReader.UI.Popup.BasePopup;
import com.fennoria.BibleReader.UI.Popup.PopupDismissListener;

import java.util.ArrayList;

public class MapPopupController implements PopupDismissListener {

	private Context mContext;
	private LinearLayout mLayout;
	private MapPopup mPopup;
	private View mSupporter;
	private View mParent;
	
	public MapPopupController(Context context, View parent, View supporter, ArrayList<Placemark> locations) {
		this.mContext = context;
		
		this.mParent = parent;
		this.mLayout = (LinearLayout) this.mParent.findViewById(R.id.map_popup);
		this.mPopup = new MapPopup(mContext);
		mPopup.setPopupDismissListener(this);
		mPopup.init(locations);
		
		this.mSupporter = supporter;
		
		// The popup view fills the whole layout.
		mLayout.addView(mPopup.getView(), new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	public MapPopup getPopup() {
		return mPopup;
	}
	
	private boolean mOpenPopup = false;
	
	public void toggleMenu() {
		
		if (mOpenPopup) pushMenu();
		else 			popMenu();
	}
	
	public void popMenu() {
		mOpenPopup = true;
		mLayout.setVisibility(View.VISIBLE);
		anim(mParent, R.anim.em_push_bottom_in, mListener);
	}
	
	public void pushMenu() {
		mOpenPopup = false;
		anim(mParent, R.anim.em_push_bottom_out, mListener);
	}

	private void anim(View view, int id, Animation.AnimationListener l) {
		Animation anim = AnimationUtils.loadAnimation(mContext, id);
		anim.reset();
		anim.setAnimationListener(l);
		// Caps the animation at 2000 ms, and fill-after keeps the final transform, so a pushed-out
		// parent stays off screen.
		anim.restrictDuration(2000);
		anim.setFillAfter(true);
		view.startAnimation(anim);
		view.invalidate();
	}
	
	/**
	 * Reads mOpenPopup when each callback fires, so it always reflects the latest toggle.
	 */
	private Animation.AnimationListener mListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			if (!mOpenPopup) mSupporter.setVisibility(View.GONE);
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			if (mOpenPopup) mSupporter.setVisibility(View.VISIBLE);
			else mLayout.setVisibility(View.GONE);
		}
	};

	@Override
	public void onDismiss(BasePopup popup) {
		pushMenu();
	}

}
