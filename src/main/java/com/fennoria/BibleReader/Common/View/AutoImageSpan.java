package com.fennoria.BibleReader.Common.View;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * An image in place of its characters, sized to the height of the text around it, so it follows
 * zooming. A null drawable shows nothing and takes no room. A stick image belongs to the text
 * itself; the others are markers (bookmark, note) that the reader removes and sets again.
 */
public class AutoImageSpan extends DynamicDrawableSpan {
	private final Drawable drawable;
	private final boolean stick;

	public AutoImageSpan(Drawable drawable, int verticalAlignment) {
		this(drawable, verticalAlignment, false);
	}

	public AutoImageSpan(Drawable drawable, int verticalAlignment, boolean stick) {
		super(verticalAlignment);
		this.drawable = drawable;
		this.stick = stick;
	}

	public boolean isStick() {
		return stick;
	}

	@Override
	public Drawable getDrawable() {
		return drawable;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		if (drawable == null)
			return 0;
		fitTo(paint);
		return super.getSize(paint, text, start, end, fm);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
			int bottom, Paint paint) {
		if (drawable == null)
			return;
		fitTo(paint);
		super.draw(canvas, text, start, end, x, top, y, bottom, paint);
	}

	// Height = text size, width keeps the image's proportion
	private void fitTo(Paint paint) {
		int h = Math.max(1, (int) paint.getTextSize());
		int iw = drawable.getIntrinsicWidth();
		int ih = drawable.getIntrinsicHeight();
		int w = (iw > 0 && ih > 0) ? Math.max(1, iw * h / ih) : h;
		drawable.setBounds(0, 0, w, h);
	}
}
