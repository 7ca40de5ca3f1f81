/*
 * Draws a row of equal-width text segments rebuilt from string arrays or string resources. Tapping
 * a segment selects it, filling its shape with tintColor and turning its text white while the
 * others keep only a tintColor outline, then reports the control itself, not the segment, to the
 * listener given to setOnClickListener. Text size is cached in pixels so segments built later
 * match.
 */
package com.fennoria.BibleReader.eazi;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.R;

public class EZSegmentedControl extends LinearLayout implements View.OnClickListener {
	private final int SEGMENT_DEFAULT_COLOR = 0xFF007AFF;
	public int tintColor = SEGMENT_DEFAULT_COLOR;
	
	/**
	 * In pixels; -1 means unset, and the first segment built then records its default size here.
	 */
	private float mTextSize = -1;
	private int mSelectedIndex = -1;
	private TextView[] mTextViews = new TextView[0];
	private OnClickListener mListener = null;

	public EZSegmentedControl(Context context) {
		super(context);
	}
	
	public EZSegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Caches the sp size in pixels for future segments and applies it to existing ones.
	 */
	public void setTextSize(float size) {
		mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
		for (TextView tv : mTextViews)
			tv.setTextSize(size);
	}
	
	public void setTextSize(int unit, float size) {
		mTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
		for (TextView tv : mTextViews)
			tv.setTextSize(unit, size);
	}
	
	public float getTextSize() {
		return mTextSize;
	}
	
	public void setSegmentWithItems(int[] resid) {
		removeAllViews();
		
		setOrientation(HORIZONTAL);
		mTextViews = new TextView[resid.length];
		for (int i = 0; i < resid.length; i++)
			setSegement(getResources().getString(resid[i]), i);
		mSelectedIndex = -1;
	}
	
	public void setSegmentWithItems(String[] items, int color) {
		// Set before building because each segment reads tintColor as it is created.
		tintColor = color;
		setSegmentWithItems(items);
	}
	
	public void setSegmentWithItems(String[] items) {
		removeAllViews();
		
		setOrientation(HORIZONTAL);
		setBackgroundColor(0x00000000);
		mTextViews = new TextView[items.length];
		for (int i = 0; i < items.length; i++)
			setSegement(items[i], i);
		mSelectedIndex = -1;
	}
	
	private void setSegement(String str, int id) {
		// Width 0 with weight 1 gives every segment an equal share of the row.
		LinearLayout.LayoutParams llp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		TextView tv = new TextView(getContext());
		tv.setBackgroundColor(0x00000000);
		mTextViews[id] = tv;
		// Runs after the array slot is filled since setBackground reads the view from it;
		// mTextViews already has its full length, so the last index already gets the end shape.
		setBackground(id, false);
		
		tv.setGravity(Gravity.CENTER);
		tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		tv.setTextColor(tintColor);
		
		if (mTextSize > 0)
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		else
			mTextSize = tv.getTextSize();
		
		tv.setText(str);
		tv.setTag(Integer.valueOf(id));
		tv.setOnClickListener(this);
		addView(tv, llp);
	}
	
	/**
	 * Picks the shape by position: with 3 segments index 0 gets the start shape, 2 the end shape
	 * and 1 the center; a single segment uses the center shape.
	 */
	@SuppressWarnings("deprecation")
	private void setBackground(int id, boolean pressed) {
		TextView tv = mTextViews[id];
		int max = mTextViews.length;
		int resId;
		
		if (id == 0 && max > 1)
			resId = pressed ? R.drawable.segment_start_pressed : R.drawable.segment_start_normal;
		else if (id == max - 1 && max > 1)
			resId = pressed ? R.drawable.segment_end_pressed : R.drawable.segment_end_normal;
		else
			resId = pressed ? R.drawable.segment_center_pressed : R.drawable.segment_center_normal;
		
		// mutate() keeps the color and stroke changes from reaching other users of the same
		// drawable resource.
		GradientDrawable shape = (GradientDrawable) getResources().getDrawable(resId).mutate();
		if (pressed)
			shape.setColor(tintColor);
		shape.setStroke(EZSys.dip2pxi(getContext(), 2), tintColor);
			
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			tv.setBackgroundDrawable(shape);
		else
			tv.setBackground(shape);
	}

	public int numberOfSegments() {
		return mTextViews.length;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mListener = l;
	}

	@Override
	public void onClick(View v) {
		setSelectedSegmentIndex((Integer)v.getTag());
		if (mListener != null)
			mListener.onClick(this);
	}

	/**
	 * An index outside the segment range, such as -1, is stored yet draws every segment
	 * unselected.
	 */
	public void setSelectedSegmentIndex(int segIndex) {
		mSelectedIndex = segIndex;
		for (int i = 0; i < mTextViews.length; i++) {
			TextView tv = mTextViews[i];
			if (i == segIndex) {
				setBackground(i, true);
				tv.setTextColor(0xFFFFFFFF);
			}
			else {
				setBackground(i, false);
				tv.setTextColor(tintColor);
			}
		}
	}

	public int selectedSegmentIndex() {
		return mSelectedIndex;
	}
}
