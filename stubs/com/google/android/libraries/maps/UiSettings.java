// Stand-in for the Google Maps SDK (a map renderer that is not served): keeps what the app sets, draws nothing.
package com.google.android.libraries.maps;

/** The map's own controls; kept only, as nothing is drawn. */
public final class UiSettings {
	private boolean zoomControlsEnabled;
	private boolean mapToolbarEnabled = true;

	UiSettings() {}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}
}
