package com.brivirex.geospatiallibrary;

import java.util.ArrayList;

/**
 * Wraps native point hazards built from parallel coordinate arrays. Queries copy the native int[]
 * result into a new ArrayList.
 */
public class PointHazardsWrapper {
    private long native_ptr = 0;

    static {
        System.loadLibrary("native-lib");
    }

    /**
     * lng[i] and lat[i] form one point. Unequal lengths throw an unchecked RuntimeException and no
     * native object is built.
     */
    public PointHazardsWrapper(double[] lng, double[] lat) {
        if (lat.length != lng.length) {
            throw new RuntimeException("Array lengths must be equal");
        }
        native_ptr = initPointHazards(lng, lat, lng.length);
    }

    /**
     * The centre is given latitude first. An empty native result yields an empty list.
     */
    public ArrayList<Integer> getIntersected(double centerLat, double centerLng, double radiusInMeters) {
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        int[] response = getIndexesIntersectedWithCircle(native_ptr, centerLat, centerLng, radiusInMeters);
        for (int r : response) {
            indexes.add(r);
        }
        return indexes;
    }

    /**
     * Unequal vertex arrays throw an unchecked RuntimeException here, while the road and airspace
     * wrappers throw the checked BadPolygonCoordinatesException.
     */
    public ArrayList<Integer> getIntersected(double[] lng, double[] lat) {
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        if (lng.length != lat.length) {
            throw new RuntimeException("Array lengths must be equal");
        }
        // lat.length is passed as the vertex count, and the check above makes it equal to
        // lng.length.
        int[] response = getIndexesIntersectedWithPolygon(native_ptr, lng, lat, lat.length);
        for (int r : response) {
            indexes.add(r);
        }
        return indexes;
    }

    /**
     * Releases the native point hazard elements created in the constructor.
     */
    @Override
    public void finalize() {
        destroyPointHazards(native_ptr);
    }

    /**
     * Builds the native point hazard elements from the given coordinates; they are tested
     * later by the getIndexesIntersectedWith* functions. Returns a pointer to them.
     */
    native private long initPointHazards(double[] lng, double[] lat, int array_len);

    /**
     * Deletes the point hazard elements that were created by the initPointHazards function
     */
    native private long destroyPointHazards(long native_ptr);

    /**
     * Returns the indexes of all hazards that intersect with the circle centered at
     * (centerLat, centerLng) whose radius is radiusInMeters.
     */
    native private int[] getIndexesIntersectedWithCircle(long native_ptr, double centerLat, double centerLng, double radiusInMeters);

    /**
     * Returns the indexes of all hazards that intersect with the polygon defined by the
     * lng and lat arrays.
     */
    native private int[] getIndexesIntersectedWithPolygon(long native_ptr, double[] lng, double[] lat, int array_len);

}
