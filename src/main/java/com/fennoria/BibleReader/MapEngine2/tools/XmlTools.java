/*
 * Parses a list of placemarks out of XML with a pull parser. The reader scans the whole document
 * and, at each Placemark start tag, hands the parser to getPlacemark. getPlacemark walks that
 * element recursively and fills one Placemark from the text of its name, description and
 * coordinates children.
 */
package com.fennoria.BibleReader.MapEngine2.tools;

import com.fennoria.BibleReader.MapEngine2.Placemark;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlTools {

    public static ArrayList<Placemark> PlacemarkReader(String path) throws XmlPullParserException, IOException {

        ArrayList<Placemark> placemarks;
        // The stream is closed in finally, so it is released even when parsing throws.
        InputStream inputStream = new BufferedInputStream(new FileInputStream(path));

        try {
            placemarks = PlacemarkReader(inputStream);
        } finally {
            inputStream.close();
        }

        return placemarks;
    }

    public static ArrayList<Placemark> PlacemarkReader(InputStream inputStream) throws XmlPullParserException, IOException {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(inputStream, "UTF-8");

        ArrayList<Placemark> placemarks = new ArrayList<>();
        boolean eof = false;

        // Loops until END_DOCUMENT, so a document with no Placemark gives an empty list.
        while (!eof) {
            int eventType = xpp.next();
            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("Placemark")) {
                placemarks.add(getPlacemark(xpp, new Placemark()));
            }

            if (eventType == XmlPullParser.END_DOCUMENT) {
                eof = true;
            }
        }

        return placemarks;
    }

    /**
     * Handles one element per call and returns at that element's end tag. If the tag is name,
     * description or coordinates, it first stores the last non-whitespace text seen. It recurses
     * for each child element so nested tags reach the same checks.
     */
    private static Placemark getPlacemark(XmlPullParser xpp, Placemark placemark) throws XmlPullParserException, IOException {

        String value = null;
        int eventType = xpp.next();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            if (eventType == XmlPullParser.START_TAG) {

                // next() moves an empty tag such as <name/> to its end tag, and the next() at the
                // bottom of the loop passes over it. So the empty tag neither recurses nor ends
                // the current element.
                if (xpp.isEmptyElementTag()) {
                    xpp.next();
                } else {
                    placemark = getPlacemark(xpp, placemark);
                }
            }

            if (eventType == XmlPullParser.END_TAG) {

                String tag = xpp.getName();
                if (tag.equals("name"))
                    placemark.name = value;
                if (tag.equals("description"))
                    placemark.description = value;
                if (tag.equals("coordinates"))
                    placemark.putCoordinates(value);

                return placemark;
            }

            if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
                value = xpp.getText();
            }

            eventType = xpp.next();
        }

        return placemark;
    }
}
