/*
 * Checks the GeoUtils geometry helpers against one fixed square of about 1 km, given as WKT, and
 * against circles, multipolygons and hatching lines built around it. The vertices helper turns the
 * square into Location corners. Expected areas and lengths are measured with GeoUtils.getDistance
 * itself, within small tolerances, so the helpers are also held consistent with one another.
 */
package com.brivirex.safety_library.GeoSpatialSafety.infrastructure;

import static org.junit.Assert.*;

import android.location.Location;

import com.brivirex.geospatiallibrary.GeoUtilsWrapper;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GeoUtilsTest {
    // About 1 km square in San Francisco: 0.0114 deg of longitude and 0.009 deg of latitude.
    static final String SQUARE = "POLYGON ((-122.42 37.77, -122.4086 37.77, -122.4086 37.779, -122.42 37.779, -122.42 37.77))";

    /**
     * Reads the WKT with GeoUtils.initPolygon and swaps the JTS x/y order into latitude-first
     * LatLng objects; the polygon's coordinates repeat the closing corner, so SQUARE gives five
     * vertices.
     */
    static ArrayList<Location> vertices(String wkt) throws Exception {
        ArrayList<Location> result = new ArrayList<>();
        for (com.vividsolutions.jts.geom.Coordinate c : GeoUtils.initPolygon(wkt).getCoordinates()) {
            result.add(new LatLng(c.y, c.x));
        }
        return result;
    }

    @Test
    public void areaIsSquareMetresOnTheEarth() throws Exception {
        double area = GeoUtils.getArea(vertices(SQUARE));
        // Width is measured on the middle parallel, 37.7745, halfway between 37.77 and 37.779,
        // because a degree of longitude shrinks going north.
        double width = GeoUtils.getDistance(37.7745, -122.42, 37.7745, -122.4086);
        double height = GeoUtils.getDistance(37.77, -122.42, 37.779, -122.42);
        // Allows 1% of the expected area, so a flat-degree area or a wrong unit fails by far more.
        assertEquals(width * height, area, width * height * 0.01);
    }

    @Test
    public void circleIsClosedRingOfRequestedPointsAtRadius() throws Exception {
        LatLng center = new LatLng(37.77, -122.42);
        ArrayList<Location> ring = GeoUtils.approximateCircle(center, 400);
        // 60 segments and a closing vertex that repeats the first give 61 points.
        assertEquals(61, ring.size());
        assertEquals(ring.get(0).getLatitude(), ring.get(60).getLatitude(), 0);
        for (Location vertex : ring) {
            // Each vertex may be at most 2 m off the 400 m radius.
            assertEquals(400, vertex.distanceTo(center), 2);
        }
        // The first vertex lies due north, so the WKT starts with longitude.
        assertTrue(GeoUtilsWrapper.getInstance().getCircleAsWKTAroundCenter(-122.42, 37.77, 400, 60)
                .startsWith("POLYGON ((-122.42 37.77359"));
    }

    @Test
    public void legalityRejectsSelfIntersectionAndNonPolygons() {
        assertTrue(GeoUtils.isPolygonLegal(SQUARE));
        // The edges from (0,0) to (1,1) and from (1,0) to (0,1) cross at (0.5,0.5), making a
        // bow-tie.
        assertFalse(GeoUtils.isPolygonLegal("POLYGON ((0 0, 1 1, 1 0, 0 1, 0 0))"));
        assertFalse(GeoUtils.isPolygonLegal("LINESTRING (0 0, 1 1)"));
        // Text that cannot be parsed gives false rather than an exception, since this test
        // declares no checked exception.
        assertFalse(GeoUtils.isPolygonLegal("not wkt"));
    }

    @Test
    public void pointCircleAndPolygonPredicates() throws Exception {
        ArrayList<Location> square = vertices(SQUARE);
        // Latitude 37.775 lies between 37.77 and 37.779, and longitude -122.41 between -122.42 and
        // -122.4086; the next point's latitude, 37.78, is north of 37.779.
        assertTrue(GeoUtils.contains(square, new LatLng(37.775, -122.41)));
        assertFalse(GeoUtils.contains(square, new LatLng(37.78, -122.41)));

        // The square's north edge lies about 444 m north of this centre.
        assertTrue(GeoUtils.intersects(new GeoCircle(new LatLng(37.775, -122.41), 500), SQUARE));
        // This centre is also 0.004 deg from the north edge at 37.779, about 444 m, so a 400 m
        // circle misses the square and a 500 m one reaches it.
        assertFalse(GeoUtils.intersects(new GeoCircle(new LatLng(37.783, -122.41), 400), SQUARE));
        assertTrue(GeoUtils.intersects(new GeoCircle(new LatLng(37.783, -122.41), 500), SQUARE));

        // The triangle's first vertex, (-122.41, 37.775), lies inside the square.
        assertTrue(GeoUtils.intersects(SQUARE, "POLYGON ((-122.41 37.775, -122.40 37.775, -122.40 37.78, -122.41 37.775))"));
        // This triangle spans longitudes -122.40 to -122.39, wholly east of the square's edge at
        // -122.4086.
        assertFalse(GeoUtils.intersects(SQUARE, "POLYGON ((-122.40 37.775, -122.39 37.775, -122.39 37.78, -122.40 37.775))"));
    }

    @Test
    public void withinMultiPolygon() throws Exception {
        // A one-degree square from -123 to -122 and 37 to 38, plus a triangle near (0,0) that none
        // of the shapes here touch.
        String multi = "MULTIPOLYGON (((-123 37, -122 37, -122 38, -123 38, -123 37)), ((0 0, 1 0, 1 1, 0 0)))";
        assertTrue(GeoUtils.polygonWithinMultiPolygon(vertices(SQUARE), multi));
        // Moving the east edge to -121.9 puts it past the multipolygon's border at -122.
        assertFalse(GeoUtils.polygonWithinMultiPolygon(vertices(SQUARE.replace("-122.4086", "-121.9")), multi));
        // The centre is 0.5 deg from each border, tens of kilometres, so a 1 km circle fits.
        assertTrue(GeoUtils.circleWithinMultiPolygon(new GeoCircle(new LatLng(37.5, -122.5), 1000), multi));
        // 1 km from the eastern border at -122: longitude 0.0114 deg is about 1 km here.
        assertFalse(GeoUtils.circleWithinMultiPolygon(new GeoCircle(new LatLng(37.5, -122.0114), 1100), multi));
    }

    @Test
    public void diagonalLinesHatchThePolygonAtTheSpacing() throws Exception {
        MultiLineString lines = GeoUtils.getDiagonalLinesInPolygon(SQUARE, 100);
        // Start points 100 m apart along the 1 km south and west edges: about 20 lines.
        assertTrue(String.valueOf(lines.getNumGeometries()), Math.abs(lines.getNumGeometries() - 20) <= 1);
        // The 1e-9 deg buffer lets line ends that fall on the boundary, up to rounding, still
        // count as covered.
        assertTrue(GeoUtils.initPolygon(SQUARE).buffer(1e-9).covers(lines));
        for (int i = 0; i < lines.getNumGeometries(); i++) {
            LineString line = (LineString) lines.getGeometryN(i);
            // Both ends are put on longitude 0, so only the north-south change is measured; the
            // next line measures only the east-west change, on the middle parallel.
            double dLat = GeoUtils.getDistance(line.getStartPoint().getY(), 0, line.getEndPoint().getY(), 0);
            double dLng = GeoUtils.getDistance(37.7745, line.getStartPoint().getX(), 37.7745, line.getEndPoint().getX());
            assertEquals("45 degrees", dLat, dLng, dLat * 0.01 + 0.5);
        }
        // Unparsable WKT yields null instead of an exception.
        assertNull(GeoUtils.getDiagonalLinesInPolygon("not wkt", 100));
    }
}
