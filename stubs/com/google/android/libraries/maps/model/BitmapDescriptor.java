// Stand-in for the Google Maps SDK (a map renderer that is not served): keeps what the app sets, draws nothing.
package com.google.android.libraries.maps.model;

/** An image for a marker or a line cap, named by its drawable resource. */
public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
