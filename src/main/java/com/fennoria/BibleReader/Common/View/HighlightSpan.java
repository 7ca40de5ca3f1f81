package com.fennoria.BibleReader.Common.View;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.LineBackgroundSpan;

import com.fennoria.BibleReader.Common.DataType.ActionObject;

/**
 * The background colour of a highlighted verse. For content (type ActionObject.CONTENT, with or
 * without the head bit) it starts at the verse's first character and runs on to the end of the
 * line while the verse goes on; for a title or index it fills its lines. rtl: the text starts at
 * the right edge.
 */
public class HighlightSpan implements LineBackgroundSpan {
	private final int color;
	private final int type;
	private final boolean rtl;

	public HighlightSpan(int color, int type, boolean rtl) {
		this.color = color;
		this.type = type;
		this.rtl = rtl;
	}

	@Override
	public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline,
			int bottom, CharSequence text, int start, int end, int lnum) {
		float[] x = extent(p, left, right, text, start, end, this, rtl);
		if (x == null)
			return;
		if ((type & ActionObject.CONTENT_MASK) != ActionObject.CONTENT) {
			x[0] = left;
			x[1] = right;
		} else if (((Spanned) text).getSpanEnd(this) >= end) {
			// the verse goes on past this line
			if (rtl)
				x[0] = left;
			else
				x[1] = right;
		}
		int old = p.getColor();
		p.setColor(color);
		c.drawRect(x[0], top, x[1], bottom, p);
		p.setColor(old);
	}

	/**
	 * Left and right x of the part of span on the line start..end, measured from the side the text
	 * starts at; null when the span is not on the line.
	 */
	static float[] extent(Paint p, int left, int right, CharSequence text, int start, int end,
			Object span, boolean rtl) {
		Spanned sp = (Spanned) text;
		int s = Math.max(start, sp.getSpanStart(span));
		int e = Math.min(end, sp.getSpanEnd(span));
		if (s >= e)
			return null;
		float before = p.measureText(text, start, s);
		float width = p.measureText(text, s, e);
		if (rtl)
			return new float[] { right - before - width, right - before };
		return new float[] { left + before, left + before + width };
	}
}
