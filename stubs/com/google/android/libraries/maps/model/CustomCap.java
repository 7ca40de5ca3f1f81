// Stand-in for the Google Maps SDK (a map renderer that is not served): keeps what the app sets, draws nothing.
package com.google.android.libraries.maps.model;

/** A line end drawn with an image, scaled against the reference stroke width refWidth. */
public final class CustomCap {
	public final BitmapDescriptor bitmapDescriptor;
	public final float refWidth;

	public CustomCap(BitmapDescriptor bitmapDescriptor, float refWidth) {
		this.bitmapDescriptor = bitmapDescriptor;
		this.refWidth = refWidth;
	}
}
