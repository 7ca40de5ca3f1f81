package com.fennoria.BibleReader.Common.View;

import android.text.SpannableStringBuilder;

/**
 * A colouring found while parsing, kept until the whole text is built (so its colour can still be
 * adjusted, e.g. for night mode) and then put on the builder by setSpan.
 */
public abstract class PendingSpan {
	protected final int start;
	protected final int end;
	protected int color;

	public PendingSpan(int start, int end, int color) {
		this.start = start;
		this.end = end;
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public abstract void setSpan(SpannableStringBuilder builder);
}
