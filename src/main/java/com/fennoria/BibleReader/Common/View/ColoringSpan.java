/*
 * Turns a colour range found while parsing into a ForegroundColorSpan on the built text once
 * setSpan is called.
 */
package com.fennoria.BibleReader.Common.View;

import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

/**
 * Colours the text from start to end.
 */
public class ColoringSpan extends PendingSpan {

	public ColoringSpan(int start, int end, int color) {
		super(start, end, color);
	}

	@Override
	public void setSpan(SpannableStringBuilder builder) {
		// INCLUSIVE_EXCLUSIVE: text inserted at start takes the colour, text inserted at end does
		// not.
		builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	}
}
