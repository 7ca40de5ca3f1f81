/*
 * Holds one named place read from map data: its points, one marker option per point and a line
 * segment between each pair of consecutive points. putCoordinates fills the three lists from
 * comma-separated text, and drawRoute and drawMarkers then put them on a GoogleMap. Jerusalem and
 * JerusalemInChinese instead add one fixed point. drawMarkers appends the markers it creates to a
 * list the caller owns, so that list grows with each call.
 */
package com.fennoria.BibleReader.MapEngine2;

import android.graphics.Color;

import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.model.BitmapDescriptor;
import com.google.android.libraries.maps.model.BitmapDescriptorFactory;
import com.google.android.libraries.maps.model.CustomCap;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.Marker;
import com.google.android.libraries.maps.model.MarkerOptions;
import com.google.android.libraries.maps.model.PolylineOptions;

import java.util.ArrayList;

public class Placemark {

    public String name;
    public String description;
    public ArrayList<MarkerOptions> coordinates;
    public ArrayList<PolylineOptions> route;
    public ArrayList<LatLng> points;

    /**
     * These are positions within one coordinate line, which gives longitude first, then latitude,
     * then altitude.
     */
    public static final int LNG = 0;
    public static final int LAT = 1;
    public static final int ATT = 2;

    private final String defaultLocation = "-= Default Location =-";
    private final LatLng JERUSALEM = new LatLng(31.783333, 35.216667);

    public Placemark() {

        coordinates = new ArrayList<>();
        route = new ArrayList<>();
        points = new ArrayList<>();
    }

    /**
     * Cuts trailing characters that are not ASCII letters, digits, '.', ' ' or ','. For "Bethel*"
     * the loop stops at 'l' with max 6, giving "Bethel". An empty name stays empty.
     */
    public void removeTailSymbol() {

        int max = name.length();

        for (int x = max; x > 0; x--) {

            char ch = name.charAt(x - 1);
            if ((ch >= '0' && ch <= '9') ||
                    (ch >= 65 && ch <= 90) ||
                    ch == '.' || ch == ' ' || ch == ',' ||
                    (ch >= 97 && ch <= 122)) {
                break;
            }
            max--;
        }
        name = name.substring(0, max);
    }

    /**
     * Adds the fixed Jerusalem point to this placemark and returns it for chaining; points added
     * earlier stay.
     */
    public Placemark Jerusalem() {

        name = "Jerusalem";
        description = defaultLocation;

        coordinates.add(new MarkerOptions().position(JERUSALEM));
        points.add(JERUSALEM);

        return this;
    }

    public Placemark JerusalemInChinese() {

        name = "耶路撒冷";
        description = defaultLocation;

        coordinates.add(new MarkerOptions().position(JERUSALEM));
        points.add(JERUSALEM);

        return this;
    }

    public void putCoordinates(String cor) {

        String[] items;
        String[] tips;

        items = cor.replace("[^0-9\\.\\n,]", "").split("\\n");

        // Each line yields one point, so "35.2,31.7,0" becomes latitude 31.7 and longitude 35.2.
        for (int x = 0; x < items.length; x++) {

            tips = items[x].split(",");

            try {

                LatLng location;
                double[] xyz = new double[3];

                // A line with more than three values overflows xyz, and an empty value fails to
                // parse; either way only that line is skipped. Values a line leaves out stay 0.
                for (int y = 0; y < tips.length; y++) {
                    xyz[y] = Double.valueOf(tips[y]);
                }

                location = new LatLng(xyz[LAT], xyz[LNG]);
                coordinates.add(new MarkerOptions().position(location));
                points.add(location);

            } catch (IndexOutOfBoundsException | NumberFormatException e) {
            }
        }

        //Setting routes if have more than one points in the place
        if (points.size() > 1) {
            // Builds one two-point segment per consecutive pair, so three points give two
            // segments.
            for (int x = 0; x < points.size() - 1; x++) {
                route.add(new PolylineOptions().add(points.get(x), points.get(x + 1)));
            }
        }
    }

    public ArrayList<LatLng> getPoints() {
        return points;
    }

    public void drawMarkers(GoogleMap map, ArrayList<Marker> markers, int drawable) {
        BitmapDescriptor mapIcon = BitmapDescriptorFactory.fromResource(drawable);
        for (MarkerOptions marker : coordinates) {
            // Changes the stored MarkerOptions in place, so every marker gets the same icon and
            // the placemark's name as its title.
            marker.icon(mapIcon).title(name);
            markers.add(map.addMarker(marker));
        }
    }

    public void drawRoute(GoogleMap map, int drawable) {
        if (route.size() > 0) {
            for (PolylineOptions routes : route) {
                routes
                        .startCap(new CustomCap(BitmapDescriptorFactory.fromResource(drawable), 16))
                        .color(Color.BLUE);
                map.addPolyline(routes);
            }
        }
    }
}
