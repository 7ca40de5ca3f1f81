package com.fennoria.BibleReader.Common.View;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.fennoria.BibleReader.eazi.EZSize;

/**
 * A plain colour face that takes another colour while pressed. size is in pixels (EZSize), the
 * corner radius in dp.
 */
public class ColorClickDrawable extends StateListDrawable {

	public ColorClickDrawable(Resources res, EZSize size, int normal, int pressed, int radius) {
		float density = res.getDisplayMetrics().density;
		addState(new int[] { android.R.attr.state_pressed }, face(size, pressed, radius, density));
		addState(new int[] {}, face(size, normal, radius, density));
	}

	private static GradientDrawable face(EZSize size, int color, int radius, float density) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setCornerRadius(radius * density);
		d.setSize((int) size.width, (int) size.height);
		return d;
	}
}
