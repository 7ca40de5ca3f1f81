// Stand-in for the Google Maps SDK (a map renderer that is not served): keeps what the app sets, draws nothing.
package com.google.android.libraries.maps.model;

/** A marker placed on the map; later changes to its options do not reach it. */
public final class Marker {
	private final LatLng position;
	private final String title;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}
}
