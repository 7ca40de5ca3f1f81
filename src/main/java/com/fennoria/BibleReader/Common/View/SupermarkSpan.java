package com.fennoria.BibleReader.Common.View;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A small raised mark (Strong's number, pronunciation) beside a word.
 */
public class SupermarkSpan extends MetricAffectingSpan {
	private static final float PROPORTION = 0.6f;

	@Override
	public void updateMeasureState(TextPaint tp) {
		// Raised by half the ascent of the full-size text, then shrunk
		tp.baselineShift += (int) (tp.ascent() / 2);
		tp.setTextSize(tp.getTextSize() * PROPORTION);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		updateMeasureState(tp);
	}
}
