/*
 * Static helpers for Android views: converting sp or dip values to pixels with the display metrics
 * of the given context, packing ARGB ints from fractional channels, reading resource colors, and
 * joining or inserting int, float and generic arrays. The array helpers build a new array when
 * both inputs are non-null; with one null they return the other input itself, and with both null
 * an empty array.
 */
package com.fennoria.BibleReader.eazi;

import android.content.Context;
import android.util.TypedValue;

import java.util.Arrays;

public class EZSys {
	public static float sp2px(Context ctx, float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx.getResources().getDisplayMetrics());
	}
	
	public static float dip2px(Context ctx, float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, ctx.getResources().getDisplayMetrics());
	}
	
	/**
	 * Casting drops the fraction, e.g. 10.8 px becomes 10.
	 */
	public static int sp2pxi(Context ctx, float sp) {
		return (int) sp2px(ctx, sp);
	}
	
	public static int dip2pxi(Context ctx, float dip) {
		return (int) dip2px(ctx, dip);
	}
	
	public static int color(double gray, double alpha) {
		return color(gray, gray, gray, alpha);
	}
	
	/**
	 * Each channel is its fraction times 255, truncated and masked to 8 bits; e.g. gray 0.5 with
	 * alpha 1.0 gives 0xFF7F7F7F.
	 */
	public static int color(double r, double g, double b, double alpha) {
		int A, R, G, B;
		
		A = (int)(alpha * 255.0) & 0xff;
		R = (int)(r * 255.0) & 0xff;
		G = (int)(g * 255.0) & 0xff;
		B = (int)(b * 255.0) & 0xff;
		
		return (A << 24) + (R << 16) + (G << 8) + B;
	}
	
	public static int color(Context ctx, int colorId) {
		return ctx.getResources().getColor(colorId);
	}

	/**
	 * Arrays manipulation
	 */
	public static int[] arrayConcat(int[] a, int[] b) {
		if (a == null && b != null)
			return b;
		else if (a != null && b == null)
			return a;
		else if (a == null && a == null)
			return new int[] {};
		else {
			int originLength = a.length;
			// copyOf keeps a and pads with zeros, then b fills the tail; e.g. {1,2} and {3} give
			// {1,2,3}.
			int[] c = Arrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, c, originLength, b.length);
			return c;
		}
	}

	public static int[] arrayInsert(int[] a, int[] b, int index) {
		if (a == null && b != null)
			return b;
		else if (a != null && b == null)
			return a;
		else if (a == null && a == null)
			return new int[] {};
		else {
			// An index at or past the end appends, and one at or below zero prepends.
			if (index >= a.length) {
				return arrayConcat(a, b);
			}
			if (index <= 0) {
				return arrayConcat(b, a);
			}
			int[] c = Arrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, c, index, b.length);
			// e.g. a {1,2,3}, b {9}, index 1: b lands at 1, then a from index 1 moves to 2, giving
			// {1,9,2,3}.
			System.arraycopy(a, index, c, b.length + index, a.length - index);
			return c;
		}
	}

	/**
	 * Same rules as the int version.
	 */
	public static float[] arrayConcat(float[] a, float[] b) {
		if (a == null && b != null)
			return b;
		else if (a != null && b == null)
			return a;
		else if (a == null && a == null)
			return new float[] {};
		else {
			int originLength = a.length;
			float[] c = Arrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, c, originLength, b.length);
			return c;
		}
	}

	public static float[] arrayInsert(float[] a, float[] b, int index) {
		if (a == null && b != null)
			return b;
		else if (a != null && b == null)
			return a;
		else if (a == null && a == null)
			return new float[] {};
		else {
			if (index >= a.length) {
				return arrayConcat(a, b);
			}
			if (index <= 0) {
				return arrayConcat(b, a);
			}
			float[] c = Arrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, c, index, b.length);
			System.arraycopy(a, index, c, b.length + index, a.length - index);
			return c;
		}
	}
	
	/**
	 * Same rules as the int version; copyOf keeps the runtime array type of a.
	 */
	public static <T> T[] arrayConcat(T[] a, T[] b) {
		if (a == null && b != null)
			return b;
		else if (a != null && b == null)
			return a;
		else if (a == null && a == null)
			return (T[]) new Object[] {};
		else {
			int originLength = a.length;
			T[] c = Arrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, c, originLength, b.length);
			return c;
		}
	}

	public static <T> T[] arrayInsert(T[] a, T[] b, int index) {
		if (a == null && b != null)
			return b;
		else if (a != null && b == null)
			return a;
		else if (a == null && a == null)
			return (T[]) new Object[] {};
		else {
			if (index >= a.length) {
				return arrayConcat(a, b);
			}
			if (index <= 0) {
				return arrayConcat(b, a);
			}
			T[] c = Arrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, c, index, b.length);
			System.arraycopy(a, index, c, b.length + index, a.length - index);
			return c;
		}
	}
}
