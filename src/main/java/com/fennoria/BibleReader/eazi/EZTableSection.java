/*
 * A section header: one TextView in gray at 20 sp, pinned to the bottom-left of this layout and
 * padded 7 dp on left, top and right. The setters restyle that TextView and keep the chosen
 * values.
 */
package com.fennoria.BibleReader.eazi;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EZTableSection extends RelativeLayout {
	public static final int SECTION_PADDING = 7;
	public static final int SECTION_TEXT_SIZE = 20;
	
	private int sectionTextSize = SECTION_TEXT_SIZE;
	private int sectionTextColor = Color.GRAY;
	public TextView titleView;
	
	public EZTableSection(Context context) {
		super(context);
		setup();
	}
	
	public EZTableSection(Context context, AttributeSet attr) {
		super(context, attr);
		setup();
	}

	private void setup() {
		titleView = new TextView(getContext());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sectionTextSize);
		titleView.setTextColor(sectionTextColor);
		titleView.setFocusable(true);
		
		Context context = getContext();
		int padding = EZSys.dip2pxi(context, SECTION_PADDING);
		// No bottom padding, so the text sits right on the bottom edge.
		titleView.setPadding(padding, padding, padding, 0);
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.addRule(ALIGN_PARENT_LEFT);
		llp.addRule(ALIGN_PARENT_BOTTOM);
		
		addView(titleView, llp);
	}
	
	/**
	 * Uses dip units, whereas setup applies the default size in sp.
	 */
	public void setSectionTextSize(int size) {
		setSectionTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}
	
	/**
	 * value is kept as given, in whatever unit was passed.
	 */
	public void setSectionTextSize(int unit, int value) {
		sectionTextSize = value;
		titleView.setTextSize(unit, value);
	}
	
	public void setSectionTextColor(int color) {
		sectionTextColor = color;
		titleView.setTextColor(sectionTextColor);
	}
}
