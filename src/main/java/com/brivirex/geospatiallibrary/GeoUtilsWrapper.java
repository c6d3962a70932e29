/*
 * Gives one shared access point to native geometry routines that take coordinates and polygon
 * strings and return areas, strings or yes/no tests; no state is held on the Java side.
 */
package com.brivirex.geospatiallibrary;

public class GeoUtilsWrapper {
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final GeoUtilsWrapper INSTANCE = new GeoUtilsWrapper();

    private GeoUtilsWrapper() {}

    // Getter-Method
    public static GeoUtilsWrapper getInstance() {
        return INSTANCE;
    }


    native public double getPolygonArea(String polygon);

    native public String getCircleAsWKTAroundCenter(double lng, double lat, double radiusMeters, int numPoints);

    native public String getDiagonalLinesInPolygon(String polygon, double spacingMeters);

    native public boolean isPolygonLegal(String polygon);

    native public boolean pointIntersectsPolygon(double lng, double lat, String polygon);

    native public boolean circleIntersectsPolygon(double lng, double lat, double radiusMeters, String polygon);

    native public boolean polygonWithinMultiPolygon(String polygon, String multiPolygon);

    native public boolean circleWithinMultiPolygon(double lng, double lat, double radiusMeters, String multiPolygon);

    native public boolean polygonIntersectsPolygon(String polygon, String polygon2);

    static {
        // Loads the library during class initialization, so it is present before any native method
        // here can run.
        System.loadLibrary("native-lib");
    }
}
