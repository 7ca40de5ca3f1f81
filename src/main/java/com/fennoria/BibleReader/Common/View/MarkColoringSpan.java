package com.fennoria.BibleReader.Common.View;

import android.graphics.Color;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import com.fennoria.BibleReader.Common.DataType.MasterScale;

/**
 * Colours the text of a mark (see MasterScale) while the mark is shown; while it is hidden the
 * text is drawn transparent, so nothing of the shrunken text (MarkControlSpan) stays visible.
 * The state is read when drawing, so a toggle needs no new parse.
 */
public class MarkColoringSpan extends PendingSpan {
	private final int mark;

	public MarkColoringSpan(int start, int end, int color, int mark) {
		super(start, end, color);
		this.mark = mark;
	}

	@Override
	public void setSpan(SpannableStringBuilder builder) {
		builder.setSpan(new ForegroundColorSpan(color) {
			@Override
			public void updateDrawState(TextPaint tp) {
				if (MasterScale.getMasterInstance().isMarkHidden(mark))
					tp.setColor(Color.TRANSPARENT);
				else
					super.updateDrawState(tp);
			}
		}, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	}
}
