/*
 * Tells whether a pointer stayed near its start: init records the point, then isTouched compares
 * both axis offsets against a density-scaled range.
 */
package com.fennoria.BibleReader.System;

public class MotionDetector {

	public static final float DIAMETER_OF_TOUCH = 10f;
	private final float RANGE_OF_TOUCH 		= DIAMETER_OF_TOUCH * Sys.d.density();
	private float ix, iy;
	
	public void init(float x, float y) {
		
		ix = x;
		iy = y;
	}
	public boolean isTouched(float x, float y) {
		
		float dx = Math.abs(ix - x);
		float dy = Math.abs(iy - y);
		
		return (dx <= RANGE_OF_TOUCH) && (dy <= RANGE_OF_TOUCH);
	}
}
