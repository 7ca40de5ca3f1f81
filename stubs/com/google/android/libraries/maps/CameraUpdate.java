// Stand-in for the Google Maps SDK (a map renderer that is not served): keeps what the app sets, draws nothing.
package com.google.android.libraries.maps;

import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.LatLngBounds;

/** A camera move made by CameraUpdateFactory: a new target and/or zoom, or bounds to fit. */
public final class CameraUpdate {
	final LatLng target;		// null keeps the target
	final float zoom;			// NaN keeps the zoom
	final LatLngBounds bounds;	// when set, target and zoom come from fitting it
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
