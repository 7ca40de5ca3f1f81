package com.fennoria.BibleReader.MapEngine2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.fennoria.BibleReader.MapEngine.R;
import com.google.android.libraries.maps.CameraUpdateFactory;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.LatLngBounds;
import com.google.android.libraries.maps.model.Marker;

import java.util.ArrayList;

/**
 * Wraps one GoogleMap: draws placemark routes and markers, and answers taps only on markers it
 * drew itself.
 */
public class Maps implements GoogleMap.OnMarkerClickListener, OnMapResponser {

    public static final float DEFAULT_ZOOM = 8.0f;

    private GoogleMap mMap;
    private Context context;
    private ArrayList<Marker> mPoints = new ArrayList<Marker>();
    private LatLngBounds bounds;

    public Maps(Context context, @NonNull GoogleMap mMap) {
        this.context = context;
        //Show a map-mode
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        //Enable zoom button on the bottom-right and turn off the map-apps link button
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        this.mMap = mMap;
    }

    public void refreshMap(LatLng location, float zoom) {

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
    }

    public float getCurrentZoom() {
        return mMap.getCameraPosition().zoom;
    }

    public LatLng getCurrentCenter() {
        return mMap.getCameraPosition().target;
    }

    public void refreshMapDefault() {

        // Fits the camera to the bounds built by showTracks with 50 px padding, so showTracks must
        // run first. A small area would zoom in too far, so the zoom is capped at
        // DEFAULT_ZOOM.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

        //disable auto-zoom to prevent zoom too much
        if (getCurrentZoom() > DEFAULT_ZOOM) {

            //Set the default zoom of the map
            mMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));
        }
    }

    /**
     * Rebuilds bounds from every point of every placemark. If no placemark has a point, build()
     * throws IllegalStateException.
     */
    public void showTracks(ArrayList<Placemark> placemarks) {

        //Set a bound for auto-zooming
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        //Add placemark to map
        for (Placemark placemark : placemarks) {

            //Draw route line
            placemark.drawRoute(mMap, R.drawable.em_arrow);

            //Add location to bound
            ArrayList<LatLng> points = placemark.getPoints();
            for (LatLng point : points) {
                builder.include(point);
            }
        }

        //Initiate auto-zoom with bounds
        bounds = builder.build();
    }

    /**
     * Markers are appended to mPoints and never cleared, so each call adds to those already
     * tracked.
     */
    public void showPoints(ArrayList<Placemark> placemarks) {

        //Add places to map
        for (Placemark placemark : placemarks) {

            //Draw markers
            placemark.drawMarkers(mMap, mPoints, R.drawable.em_map_pilot);
        }

        mMap.setOnMarkerClickListener(this);
    }

    /**
     * Returns the live list that onMarkerClick checks, not a copy.
     */
    public ArrayList<Marker> getLocations() {
        return mPoints;
    }

    @Override
    public void onTap(Marker marker) {
        Toast.makeText(context, marker.getTitle(), Toast.LENGTH_SHORT).show();
        mMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    @Override
    public void onTap(String locationName, LatLng locationCoordinate) {
        Toast.makeText(context, locationName, Toast.LENGTH_SHORT).show();
        mMap.animateCamera(CameraUpdateFactory.newLatLng(locationCoordinate));
    }

    /**
     * Returning true consumes the click, so the map's default info window and camera move are
     * skipped. Markers not drawn by showPoints return false and keep that default behaviour.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker != null && mPoints.contains(marker)) {
            onTap(marker);
            return true;
        }
        return false;
    }
}
