// Stand-in for the Google Maps SDK (a map renderer that is not served): keeps what the app sets, draws nothing.
package com.google.android.libraries.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A line through points; the getters let a run read the lines the app drew. */
public final class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();
	private CustomCap startCap;
	private int color;

	public PolylineOptions add(LatLng... points) {
		this.points.addAll(Arrays.asList(points));
		return this;
	}

	public PolylineOptions startCap(CustomCap startCap) {
		this.startCap = startCap;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public CustomCap getStartCap() {
		return startCap;
	}

	public int getColor() {
		return color;
	}
}
