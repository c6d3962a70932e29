/*
 * Checks the GeoJSON helpers in GeoJsonUtilsKt. A LineString Feature is parsed into Locations, and
 * other input raises a typed exception. Circle and polygon Features are built with longitude
 * before latitude in every coordinate pair.
 */
package com.brivirex.skywatchutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeoJsonUtilsTest {
    /**
     * Wraps a geometry in a Feature with empty properties, the shape that parseLineString is
     * given.
     */
    static String feature(String geometry) {
        return "{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + geometry + "}";
    }

    @Test
    public void lineStringFeatureParsesToLocations() {
        List<Location> path = GeoJsonUtilsKt.parseLineString(
                feature("{\"type\":\"LineString\",\"coordinates\":[[-122.42,37.77],[-122.41,37.78]]}"));
        assertEquals(2, path.size());
        // GeoJSON pairs are [longitude, latitude], so the second number of the first pair becomes
        // the latitude.
        assertEquals(37.77, path.get(0).getLatitude(), 0);
        assertEquals(-122.41, path.get(1).getLongitude(), 0);

        // A valid Feature holding the wrong geometry type raises UnexpectedGeometry.
        assertThrows(UnexpectedGeometry.class, () -> GeoJsonUtilsKt.parseLineString(
                feature("{\"type\":\"Point\",\"coordinates\":[-122.42,37.77]}")));
        // A bare geometry with no Feature wrapper and no coordinates raises FailedToParseGeometry
        // instead.
        assertThrows(FailedToParseGeometry.class, () -> GeoJsonUtilsKt.parseLineString("{\"type\":\"Point\"}"));
    }

    @Test
    public void areasBecomeFeaturesWithLongitudeFirst() throws Exception {
        // Takes longitude, then latitude, then radius; the circle is kept as a centre point with a
        // Radius property, not as a ring.
        JSONObject circle = GeoJsonUtilsKt.createCircularArea(-122.42, 37.77, 200.0);
        assertEquals("Feature", circle.getString("type"));
        assertEquals(200, circle.getJSONObject("properties").getDouble("Radius"), 0);
        JSONArray center = circle.getJSONObject("geometry").getJSONArray("coordinates");
        assertEquals("[-122.42,37.77]", center.toString());

        ArrayList<LatLng> ring = new ArrayList<>(Arrays.asList(new LatLng(37.77, -122.42), new LatLng(37.77, -122.41),
                new LatLng(37.78, -122.41), new LatLng(37.77, -122.42)));
        JSONObject polygon = GeoJsonUtilsKt.createPolygonArea(ring).getJSONObject("geometry");
        assertEquals("Polygon", polygon.getString("type"));
        // Ring 0 is the outer ring, and its third point, LatLng(37.78, -122.41), comes out
        // longitude first.
        assertEquals("[-122.41,37.78]", polygon.getJSONArray("coordinates").getJSONArray(0).getJSONArray(2).toString());
    }
}
