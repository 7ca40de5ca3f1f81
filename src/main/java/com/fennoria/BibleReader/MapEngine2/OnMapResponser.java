/*
 * Callback contract for reacting to a tap on a map marker or on a named coordinate.
 */
package com.fennoria.BibleReader.MapEngine2;

import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;

public interface OnMapResponser {
    void onTap(Marker marker);

    void onTap(String nameTag, LatLng coordinate);
}
