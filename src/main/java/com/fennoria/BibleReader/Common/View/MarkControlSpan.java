package com.fennoria.BibleReader.Common.View;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.fennoria.BibleReader.Common.DataType.MasterScale;

/**
 * Shows or hides the text of a mark (0 notes, 1 strongs, 2 pronunciation, 3 ruby, 4 baptist) by
 * scaling it with MasterScale.getMarkProportion; reverse shows it when the mark is hidden. The
 * state is read at each layout, so setting the text again applies a toggle.
 */
public class MarkControlSpan extends MetricAffectingSpan {
	private final int mark;
	private final boolean reverse;

	public MarkControlSpan(int mark) {
		this(mark, false);
	}

	public MarkControlSpan(int mark, boolean reverse) {
		this.mark = mark;
		this.reverse = reverse;
	}

	@Override
	public void updateMeasureState(TextPaint tp) {
		tp.setTextSize(tp.getTextSize() * MasterScale.getMasterInstance().getMarkProportion(mark, reverse));
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		updateMeasureState(tp);
	}
}
