// Stand-in for the Google Maps SDK (a map renderer that is not served): keeps what the app sets, draws nothing.
package com.google.android.libraries.maps;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.libraries.maps.model.CameraPosition;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.LatLngBounds;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.MarkerOptions;
import com.google.android.libraries.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map type, markers, lines and camera the app sets; getMapType, getMarkers and
 * getPolylines are there for tests to read them.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	// Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level.
	private static final double TILE_DP = 256;
	private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final SupportMapFragment fragment;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private int mapType = MAP_TYPE_NORMAL;
	private OnMarkerClickListener markerClickListener;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		if (update.bounds != null) {
			camera = fit(update.bounds, update.padding);
		} else {
			camera = new CameraPosition(update.target != null ? update.target : camera.target,
					Float.isNaN(update.zoom) ? camera.zoom : clampZoom(update.zoom));
		}
	}

	/** Nothing is drawn, so the move ends at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	// ************************************************************* READ BY TESTS
	public int getMapType() {
		return mapType;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<PolylineOptions> getPolylines() {
		return polylines;
	}

	// ************************************************************* CAMERA FIT
	/**
	 * Target at the centre of the bounds; zoom the largest at which both spans fit the map view
	 * (the screen while the view is not laid out yet) less the padding on each side.
	 */
	private CameraPosition fit(LatLngBounds bounds, int padding) {
		View view = fragment.getView();
		DisplayMetrics metrics = (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
		int width = (view != null && view.getWidth() > 0) ? view.getWidth() : metrics.widthPixels;
		int height = (view != null && view.getHeight() > 0) ? view.getHeight() : metrics.heightPixels;
		double worldPx = TILE_DP * metrics.density;

		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
		double zoomX = log2(Math.max(1, width - 2 * padding) / worldPx / lngFraction);
		double zoomY = log2(Math.max(1, height - 2 * padding) / worldPx / latFraction);

		LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
				(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
		return new CameraPosition(centre, clampZoom((float) Math.min(zoomX, zoomY)));
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}

	private static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}
}
