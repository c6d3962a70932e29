package com.brivirex.geospatiallibrary;

/**
 * Holds a native handle to hazard elements built from WKT airspace strings. All queries go through
 * that handle.
 */
public class AirspaceHazardsWrapper {
    /**
     * Stays 0 until the constructor's native call returns. Every query and finalize pass this
     * value back to native code.
     */
    private long native_ptr = 0;

    static {
        // The library must be loaded before any native method of this class runs. Every wrapper in
        // this package loads the same library.
        System.loadLibrary("native-lib");
    }

    public AirspaceHazardsWrapper(String[] airspacesAsWkts) {
        native_ptr = initAirspaceHazards(airspacesAsWkts);
    }

    /**
     * The circle centre takes latitude before longitude, while the polygon query takes longitude
     * arrays first.
     */
    public int[] getIndexesIntersectedWithCircle(double centerLat, double centerLng, double radiusInMeters) {
        return getIndexesIntersectedWithCircle(native_ptr, centerLat, centerLng, radiusInMeters);
    }

    /**
     * lng[i] and lat[i] form one vertex, so the lengths are checked here before the shared count
     * is passed on.
     */
    public int[] getIndexesIntersectedWithPolygon(double[] lng, double[] lat) throws BadPolygonCoordinatesException {
        if (lng.length != lat.length) {
            throw new BadPolygonCoordinatesException("Latitude and Longitude array lengths must be equal");
        }
        return getIndexesIntersectedWithPolygon(native_ptr, lng, lat, lng.length);
    }

    /**
     * Releases the native airspace hazard elements created in the constructor.
     */
    @Override
    public void finalize() {
        destroyAirspaceHazards(native_ptr);
    }

    /**
     * Builds the native airspace hazard elements from the given WKT strings; they are tested
     * later by the getIndexesIntersectedWith* functions. Returns a pointer to them.
     */
    native private long initAirspaceHazards(String[] airspaces);

    /**
     * Deletes the airspace hazard elements that were created by the initAirspaceHazards function
     */
    native private long destroyAirspaceHazards(long native_ptr);

    /**
     * Returns the indexes of all airspaces that intersect with the circle centered at
     * (centerLat, centerLng) whose radius is radiusInMeters.
     */
    native private int[] getIndexesIntersectedWithCircle(long native_ptr, double centerLat, double centerLng, double radiusInMeters);

    /**
     * Returns the indexes of all airspaces that intersect with the polygon defined by the
     * lng and lat arrays.
     */
    native private int[] getIndexesIntersectedWithPolygon(long native_ptr, double[] lng, double[] lat, int array_len);
}
