package com.fennoria.BibleReader.Common.View;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * An image button face: the image itself, and while pressed the same image shaded with a colour
 * over its own shape.
 */
public class ClickableDrawable extends StateListDrawable {
	private final int resId;

	public ClickableDrawable(Resources res, int resId) {
		this.resId = resId;
		addState(new int[] { -android.R.attr.state_pressed }, res.getDrawable(resId));
	}

	public void setPressedImageBySelfShadowWithColor(Resources res, int color) {
		Drawable pressed = res.getDrawable(resId).mutate();
		pressed.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		addState(new int[] { android.R.attr.state_pressed }, pressed);
	}

	/**
	 * The usual shade: half-transparent black.
	 */
	public static int shadowColor() {
		return 0x80000000;
	}
}
