package com.fennoria.BibleReader.Common.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.fennoria.BibleReader.Common.DataType.ActionObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A TextView that paints coloured ranges behind its text without touching the text: selections
 * (one without a key, more by key) and the feedback of a tapped action. Taps themselves are
 * handled by the owner's touch listener against the ActionObjects' ranges.
 */
public class RichTextView extends TextView {
	// {color, start, end}; the selection set without a key is under null
	private final Map<String, int[]> mSelections = new HashMap<String, int[]>();
	private int[] mSingleOnClick = null;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();

	public RichTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAlignment(boolean rtl) {
		setTextDirection(rtl ? TEXT_DIRECTION_RTL : TEXT_DIRECTION_INHERIT);
		setGravity((rtl ? Gravity.RIGHT : Gravity.LEFT) | (getGravity() & Gravity.VERTICAL_GRAVITY_MASK));
	}

	/**
	 * Shows text whose actions' ranges are positions in it. The view adds no characters, so the
	 * actions' adjustments are cleared.
	 */
	public void setText(CharSequence text, LinkedList<ActionObject> actions) {
		setText(text);
		if (actions != null) {
			for (ActionObject ao : actions)
				ao.clearAdjustment();
		}
	}

	// ===== Tap feedback =================================================

	public void setSingleOnClick(int color, int start, int end) {
		mSingleOnClick = new int[] { color, start, end };
		invalidate();
	}

	public void removeSingleOnClick() {
		if (mSingleOnClick != null) {
			mSingleOnClick = null;
			invalidate();
		}
	}

	// ===== Selections ===================================================

	public void setSelection(int color, int start, int end) {
		setSelection(null, color, start, end);
	}

	/**
	 * Colour 0 clears the selection of that key.
	 */
	public void setSelection(String key, int color, int start, int end) {
		if (color == 0)
			mSelections.remove(key);
		else
			mSelections.put(key, new int[] { color, start, end });
		invalidate();
	}

	/**
	 * Clears the selection set without a key; keyed ones stay.
	 */
	public void removeSelection() {
		setSelection(null, 0, 0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		if (layout != null && (mSingleOnClick != null || !mSelections.isEmpty())) {
			canvas.save();
			canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
			for (int[] s : mSelections.values())
				paintRange(canvas, layout, s[0], s[1], s[2]);
			if (mSingleOnClick != null) {
				// A third of the colour, so the tapped text stays readable
				int c = mSingleOnClick[0];
				paintRange(canvas, layout, (c & 0x00ffffff) | (((c >>> 24) / 3) << 24),
						mSingleOnClick[1], mSingleOnClick[2]);
			}
			canvas.restore();
		}
		super.onDraw(canvas);
	}

	private void paintRange(Canvas canvas, Layout layout, int color, int start, int end) {
		int len = layout.getText().length();
		layout.getSelectionPath(Math.max(0, Math.min(start, len)), Math.max(0, Math.min(end, len)), mPath);
		mPaint.setColor(color);
		canvas.drawPath(mPath, mPaint);
	}
}
