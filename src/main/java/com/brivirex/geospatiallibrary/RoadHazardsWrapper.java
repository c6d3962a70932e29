package com.brivirex.geospatiallibrary;

import java.util.ArrayList;

/**
 * Wraps native road segments. Segment i runs from (blng[i], blat[i]) to (elng[i], elat[i]).
 */
public class RoadHazardsWrapper {
    private long native_ptr = 0;

    static {
        System.loadLibrary("native-lib");
    }

    /**
     * All four arrays must share one length. Otherwise a RuntimeException is thrown before any
     * native object is built.
     */
    public RoadHazardsWrapper(double[] blng, double[] blat, double[] elng, double[] elat) {
        if (blng.length != blat.length || blng.length != elng.length || blng.length != elat.length) {
            throw new RuntimeException("Array lengths must be equal");
        }
        native_ptr = initRoadHazards(blng, blat, elng, elat, blng.length);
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
     * Unlike PointHazardsWrapper, mismatched vertex arrays raise the checked
     * BadPolygonCoordinatesException, so callers must handle it.
     */
    public ArrayList<Integer> getIntersected(double[] lng, double[] lat) throws BadPolygonCoordinatesException {
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        if (lng.length != lat.length) {
            throw new BadPolygonCoordinatesException("Array lengths must be equal");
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
     * Releases the native road hazard elements created in the constructor.
     */
    @Override
    public void finalize() {
        destroyRoadHazards(native_ptr);
    }

    /**
     * Builds the native road hazard elements from the given segment start and end coordinates;
     * they are tested later by the getIndexesIntersectedWith* functions. Returns a pointer to them.
     */
    native private long initRoadHazards(double[] blng, double[] blat, double[] elng, double[] elat, int array_len);

    /**
     * Deletes the road hazard elements that were created by the initRoadHazards function
     */
    native private long destroyRoadHazards(long native_ptr);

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
