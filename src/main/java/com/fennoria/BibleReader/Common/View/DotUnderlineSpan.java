/*
 * Draws a row of coloured dots under the part of each line the span covers, taking that x range
 * from HighlightSpan.extent measured from the left.
 */
package com.fennoria.BibleReader.Common.View;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

/**
 * A dotted underline in a colour; width is the dot size in pixels.
 */
public class DotUnderlineSpan implements LineBackgroundSpan {
	private final int color;
	private final float width;

	public DotUnderlineSpan(int color, float width) {
		this.color = color;
		this.width = width;
	}

	@Override
	public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline,
			int bottom, CharSequence text, int start, int end, int lnum) {
		float[] x = HighlightSpan.extent(p, left, right, text, start, end, this, false);
		if (x == null)
			return;
		float r = width / 2;
		// One and a half dot widths below the baseline, but held inside the line: width 4,
		// baseline 20, bottom 24 gives min(26, 22) = 22.
		float y = Math.min(baseline + width * 1.5f, bottom - r);
		int old = p.getColor();
		p.setColor(color);
		// Centres step by two widths, so the gaps are a dot wide. Starting at x[0] + r keeps the
		// first dot inside the span.
		for (float cx = x[0] + r; cx < x[1]; cx += width * 2)
			c.drawCircle(cx, y, r, p);
		// The paint is the one the text is drawn with, so its colour is put back.
		p.setColor(old);
	}
}
