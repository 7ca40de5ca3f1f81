// Stand-in for the Google Maps SDK (a map renderer that is not served): keeps what the app sets, draws nothing.
package com.google.android.libraries.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
