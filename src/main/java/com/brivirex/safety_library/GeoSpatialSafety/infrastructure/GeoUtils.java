/*
 * Static geometry helpers that turn Location vertex lists and WKT strings into JTS shapes and
 * answer distance, containment, intersection and area questions. Circle-to-circle and
 * circle-to-vertex checks are computed here from Location.distanceTo. Polygon, multipolygon and
 * circle-to-polygon checks are first converted to WKT and then passed to the GeoUtilsWrapper
 * singleton. Vertex lists go through initPolygon first, which closes the ring and converts it to
 * JTS coordinates.
 */
package com.brivirex.safety_library.GeoSpatialSafety.infrastructure;

import android.location.Location;

import com.brivirex.geospatiallibrary.GeoUtilsWrapper;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;

public class GeoUtils {
    private static final String TAG = "GeoUtils";
    private static final double EARTH_RADIUS_METERS = 6371000;
    /**
     * Locations farther apart than this count as different, so points exactly 0.5 m apart still
     * count as the same.
     */
    private static final double MAX_SAME_POINT_METERS = 0.5;
    /**
     * One factory and one reader are shared by every polygon build and WKT parse in this class.
     */
    private static final GeometryFactory sFactory = new GeometryFactory();
    private static final WKTReader sWKTReader = new WKTReader(sFactory);

    public static boolean differentLocations(Location firstLocation, Location secondLocation) {
        return firstLocation.distanceTo(secondLocation) > MAX_SAME_POINT_METERS;
    }

    /**
     * Converts vertices to JTS coordinates with longitude as x and latitude as y, and appends a
     * copy of the first vertex when the list is not closed. For example, three open vertices give
     * four coordinates, the last equal to the first.
     */
    public static Polygon initPolygon(ArrayList<Location> polygonVertices) throws InvalidPolygonException {
        Coordinate[] coordinates;

        coordinates = new Coordinate[ isPolygonClosed(polygonVertices) ?
                polygonVertices.size() : polygonVertices.size() + 1];

        for (int i = 0; i < polygonVertices.size(); i++) {
            coordinates[i] = new Coordinate(polygonVertices.get(i).getLongitude(), polygonVertices.get(i).getLatitude());
        }

        if (!isPolygonClosed(polygonVertices)) {
            coordinates[coordinates.length - 1] = new Coordinate(polygonVertices.get(0).getLongitude(),
                    polygonVertices.get(0).getLatitude());
        }

        Polygon polygon;
        try {
            polygon = sFactory.createPolygon(coordinates);
        } catch (IllegalArgumentException e) {
            // A ring of one or two vertices has fewer than the four coordinates JTS needs.
            throw new InvalidPolygonException();
        }
        if (polygon == null) {
            throw new InvalidPolygonException();
        }
        return polygon;
    }

    /**
     * Lists of zero or one vertex count as closed, so no closing coordinate is appended for them.
     */
    private static boolean isPolygonClosed(ArrayList<Location> polygonVertices) {
        if (polygonVertices.size() > 1) {
            return polygonVertices.get(0).equals(polygonVertices.get(polygonVertices.size() - 1));
        }
        return true;
    }


    /**
     * A malformed string raises ParseException from the reader. Valid WKT of another geometry
     * type, a null result, or a NullPointerException while reading all raise
     * InvalidPolygonException instead.
     */
    public static Polygon initPolygon(String wktString) throws ParseException, InvalidPolygonException {
        try {
            Geometry polygon = sWKTReader.read(wktString);
                if (polygon == null || !(polygon instanceof Polygon )) {
                throw new InvalidPolygonException();
            }
            return (Polygon) polygon;
        } catch (NullPointerException e) {
            throw new InvalidPolygonException();
        }
    }

    /**
     * Any geometry other than a MultiLineString fails the cast with ClassCastException.
     */
    public static MultiLineString initMultiLineString(String multiLineWkt) throws ParseException {
        return (MultiLineString) sWKTReader.read(multiLineWkt);
    }

    /**
     * Asks the wrapper for the circle as WKT, passing longitude first, then latitude, the radius
     * and the fixed 60, and parses it as a polygon. The boundary coordinates are then turned back
     * into LatLng with y as latitude and x as longitude. Because a JTS ring repeats its first
     * coordinate, the returned list ends with the first vertex again.
     */
    public static ArrayList<Location> approximateCircle(LatLng center, double radiusMeters)
            throws ParseException, InvalidPolygonException {
        Polygon polygon = GeoUtils.initPolygon(GeoUtilsWrapper.getInstance()
                .getCircleAsWKTAroundCenter(center.getLongitude(), center.getLatitude(), radiusMeters, 60));
        ArrayList<Location> vertices = new ArrayList<Location>();

        for (Coordinate v : polygon.getBoundary().getCoordinates()) {
            vertices.add(new LatLng(v.y, v.x));
        }
        return vertices;
    }

    /**
     * Touching circles count as intersecting: radii 100 and 50 with centers 150 m apart give 150
     * <= 150, which is true.
     */
    public static boolean intersects(GeoCircle firstCircle, GeoCircle secondCircle) {
        double distanceBetweenCenters = firstCircle.getCenter().distanceTo(secondCircle.getCenter());
        double sumOfRadii = firstCircle.getRadiusMeters() + secondCircle.getRadiusMeters();
        return distanceBetweenCenters <= sumOfRadii;
    }

    /**
     * A null container yields false, while a null contained circle throws.
     */
    public static boolean contains(GeoCircle containingGeoCircle, GeoCircle containedGeoCircle) {
        if (containingGeoCircle == null) return false;
        if (containedGeoCircle == null) throw new RuntimeException("Null GeoCircle can't be contained");

        return containedGeoCircle.containedIn(containingGeoCircle);
    }

    /**
     * The vertices may be open or closed because initPolygon closes them.
     */
    public static boolean contains(ArrayList<Location> containingPolygon, Location point)
            throws InvalidPolygonException {

        // The vertices go through initPolygon to WKT, so a ring that cannot be built throws
        // InvalidPolygonException before the wrapper is called.
        return GeoUtilsWrapper.getInstance().pointIntersectsPolygon(point.getLongitude(), point.getLatitude(),
                GeoUtils.initPolygon(containingPolygon).toText());
    }

    /**
     * Each vertex must lie strictly inside the circle, at a distance below the radius, and an
     * empty list returns true. A radius of at least half the earth-radius constant, 3,185,500 m,
     * throws before any vertex is checked.
     */
    public static boolean contains(GeoCircle containingGeoCircle, ArrayList<Location> polygonVertices) {
        if (containingGeoCircle == null) return false;
        if (polygonVertices == null) throw new RuntimeException("Null Polygon can't be contained");

        if (containingGeoCircle.getRadiusMeters() >= (EARTH_RADIUS_METERS / 2)) {
            throw new RuntimeException("GeoCircle with radius greater than half world is undefined");
        }
        for (Location current : polygonVertices) {
            if (current.distanceTo(containingGeoCircle.getCenter()) >= containingGeoCircle.getRadiusMeters()) {
                return false;
            }
        }
        return true;
    }

    public static boolean intersects(GeoCircle geoCircle, String polygonWKT) {
        // Arguments go to the wrapper in the order longitude, latitude, radius, then WKT.
        return GeoUtilsWrapper.getInstance().circleIntersectsPolygon(geoCircle.getCenter().getLongitude(),
                geoCircle.getCenter().getLatitude(), geoCircle.getRadiusMeters(), polygonWKT);
    }

    public static boolean intersects(String firstPolygonWKT, String secondPolygonWKT) {
        return GeoUtilsWrapper.getInstance().polygonIntersectsPolygon(firstPolygonWKT, secondPolygonWKT);
    }

    /**
     * A ParseException while reading the wrapper's output yields null, so callers must check for
     * it. A result that is not a MultiLineString still throws ClassCastException.
     */
    public static MultiLineString getDiagonalLinesInPolygon(String polygonWkt, double distanceBetweenDiagonalsStartPoints) {
        try {
            String multiLineWkt = GeoUtilsWrapper.getInstance()
                    .getDiagonalLinesInPolygon(polygonWkt, distanceBetweenDiagonalsStartPoints);
            return initMultiLineString(multiLineWkt);
        } catch (ParseException e) {
            return null;
        }
    }

    public static double getDistance(LatLng loc1, LatLng loc2) {
        return getDistance(loc1.getLatitude(), loc1.getLongitude(), loc2.getLatitude(), loc2.getLongitude());
    }

    /**
     * Builds two temporary Locations and returns their distanceTo in meters, widened from float to
     * double.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        Location l1 = new Location("Temp");
        l1.setLatitude(lat1);
        l1.setLongitude(lng1);

        Location l2 = new Location("Temp");
        l2.setLatitude(lat2);
        l2.setLongitude(lng2);

        return l1.distanceTo(l2);
    }

    public static boolean isPolygonLegal(String polygonWkt) {
        return GeoUtilsWrapper.getInstance().isPolygonLegal(polygonWkt);
    }

    /**
     * The vertices are closed and converted as in initPolygon, and the area comes from the
     * wrapper.
     */
    public static double getArea(ArrayList<Location> locations) throws InvalidPolygonException {
        String polygonWkt = GeoUtils.initPolygon(locations).toText();
        return GeoUtilsWrapper.getInstance().getPolygonArea(polygonWkt);
    }

    public static boolean polygonWithinMultiPolygon(ArrayList<Location> vertices, String multiPolygonWkt)
            throws InvalidPolygonException {
        // Same vertex-to-WKT conversion as getArea, so an invalid ring throws before the wrapper
        // runs.
        String polygonWKT = GeoUtils.initPolygon(vertices).toText();
        return GeoUtilsWrapper.getInstance().polygonWithinMultiPolygon(polygonWKT, multiPolygonWkt);
    }

    public static boolean circleWithinMultiPolygon(GeoCircle circle, String multiPolygonWkt) {
        return  GeoUtilsWrapper.getInstance().circleWithinMultiPolygon(
                circle.getCenter().getLongitude(), circle.getCenter().getLatitude(),
                circle.getRadiusMeters(), multiPolygonWkt);
    }

    /**
     * Thrown when vertices or WKT cannot form a JTS Polygon.
     */
    public static class InvalidPolygonException extends Exception { }
}
