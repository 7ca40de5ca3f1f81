/*
 * Shows a popup of colour buttons that highlights or un-highlights a set of keys in the user
 * database. init stores the keys and shows the undo button only when one of them already has a
 * highlight. A click maps the button to an ARGB colour, or to 0 for undo, and writes it for all
 * stored keys. It then calls dismiss, which passes the popup set by pushPopup to the dismiss
 * listener.
 */
package com.fennoria.BibleReader.eBible.Animater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.fennoria.BibleReader.DataEngine.UserRecord.UserDatabase;
import com.fennoria.BibleReader.UI.Popup.BasePopup;
import com.fennoria.BibleReader.UI.Popup.PopupDismissListener;
import com.fennoria.BibleReader.eBible.R;

public class HighlightPopup implements BasePopup, View.OnClickListener {

	protected PopupDismissListener mListener;
	protected BasePopup mPrevPopup = null;
	protected View mLayout;
	protected Context mContext;
	protected HorizontalScrollView mScroll;
	protected ImageView mRed;
	protected ImageView mGreen;
	protected ImageView mBlue;
	protected ImageView mPink;
	protected ImageView mCyan;
	protected ImageView mOrange;
	protected ImageView mBrown;
	protected ImageView mUndo;

	/**
	 * Keys from the last init call whose first key was not null. onClick writes to all of them.
	 */
	private String[] mKey;
	/**
	 * -1 means no colour button was hit, and 0 means the highlight is removed.
	 */
	private int mColor = -1;
	private UserDatabase mUser;

	/**
	 * Inflates the layout with the application context and opens the shared UserDatabase at once,
	 * so the popup is ready for hasHighlight checks in init.
	 */
	public HighlightPopup(Context context) {

		mContext = context;
		mLayout = LayoutInflater.from(mContext.getApplicationContext()).inflate(R.layout.eb_highlight, null);

		mScroll = (HorizontalScrollView) mLayout.findViewById(R.id.eb_highlight_menu);

		mRed = (ImageView) mLayout.findViewById(R.id.eb_red_highlight);
		mBlue = (ImageView) mLayout.findViewById(R.id.eb_blue_highlight);
		mGreen = (ImageView) mLayout.findViewById(R.id.eb_green_highlight);
		mPink = (ImageView) mLayout.findViewById(R.id.eb_pink_highlight);
		mCyan = (ImageView) mLayout.findViewById(R.id.eb_cyan_highlight);
		mOrange = (ImageView) mLayout.findViewById(R.id.eb_orange_highlight);
		mBrown = (ImageView) mLayout.findViewById(R.id.eb_brown_highlight);
		mUndo = (ImageView) mLayout.findViewById(R.id.eb_undo_highlight);

		mRed.setOnClickListener(this);
		mBlue.setOnClickListener(this);
		mGreen.setOnClickListener(this);
		mPink.setOnClickListener(this);
		mCyan.setOnClickListener(this);
		mOrange.setOnClickListener(this);
		mBrown.setOnClickListener(this);
		mUndo.setOnClickListener(this);

		mUser = UserDatabase.getInstance();
		mUser.open(mContext);
	}

	@Override
	public View getView() {
		return mLayout;
	}

	@Override
	public void init(String... key) {

		// An empty call or a null first key keeps the keys from the previous call.
		if (key.length == 0 || key[0] == null) {
			return;
		}

		mKey = new String[key.length];
		mUndo.setVisibility(View.GONE);

		for (int i = 0; i < key.length; i++) {
			String k = key[i];
			mKey[i] = k;

			// Undo appears when any key is highlighted. It is hidden above first, so it only
			// reflects the keys of this init call.
			if (mUser.hasHighlight(k) != 0) {
				mUndo.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onZoom(float ratio) {
	}

	@Override
	public void onClick(View view) {

		mColor = -1;

		// Colours are ARGB. Red, green, blue, pink and cyan are half-transparent (alpha 0x7F),
		// while orange and brown are opaque. A click on any other view leaves -1 and returns
		// without writing.
		if (view.equals(mRed))
			mColor = 0x7FFF0000;

		if (view.equals(mGreen))
			mColor = 0x7F00FF00;

		if (view.equals(mBlue))
			mColor = 0x7F0000FF;

		if (view.equals(mPink))
			mColor = 0x7FFF00FF;

		if (view.equals(mCyan))
			mColor = 0x7F00FFFF;

		if (view.equals(mOrange))
			mColor = 0xFFF7931E;

		if (view.equals(mBrown))
			mColor = 0xFF888888;

		// 0 removes the highlight
		if (view.equals(mUndo))
			mColor = 0;

		if (mColor == -1) {
			return;
		}

		if (mColor == 0) {
			mUser.removeHighlight(mKey);
		} else {
			mUser.insertHighlight(mKey, mColor);
		}

		dismiss();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only touches on the colour strip are passed on, so it can scroll; other touches are left
		// unhandled.
		if (view.equals(mScroll)) {
			return mScroll.onTouchEvent(event);
		}

		return false;
	}

	@Override
	public void setPopupDismissListener(PopupDismissListener listener) {
		mListener = listener;
	}

	@Override
	public void pushPopup(BasePopup prevPopup) {
		mPrevPopup = prevPopup;
	}

	@Override
	public void dismiss() {

		if (mListener != null) {
			mListener.onDismiss(mPrevPopup);
		}
	}

	public void setRightAlignment(boolean isRight) {
	}

	@Override
	public boolean hasResource() {
		return true;
	}
}
