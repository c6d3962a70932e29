/*
 * Holds a fixed list of road segments next to a geometry index built from each segment's start and
 * end coordinates, and answers which segments a circle or polygon touches. The constructor fills
 * four parallel arrays so that position i in each describes roads.get(i). Query results come back
 * as positions, which are mapped to segment objects through that same list. A polygon the geometry
 * library rejects yields an empty result instead of an exception.
 */
package com.brivirex.safety_library.GeoSpatialSafety;

import android.location.Location;

import com.brivirex.geospatiallibrary.BadPolygonCoordinatesException;
import com.brivirex.geospatiallibrary.RoadHazardsWrapper;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.skywatchutils.DebugLog;

import java.util.ArrayList;

/**
 * <p>
 * Stores a set of road segments, and provides a quick way to find which segments are encompassed by a given area
 */
public class RoadsDB
{






    private static final String TAG = "RoadsDB";








/*
    -------------------------------------------------------------------------------------------------------------------
                                                    Private fields
    -------------------------------------------------------------------------------------------------------------------
    */

    private final ArrayList<SituationalSafety.RoadHazard> mRoads;
    /**
     * Segment geometry whose returned positions refer to mRoads as it stood at construction.
     */
    private final RoadHazardsWrapper mRoadsGeometry;






    /*
    -------------------------------------------------------------------------------------------------------------------
                                        Constructors and private methods
    -------------------------------------------------------------------------------------------------------------------
    */

    public RoadsDB(ArrayList<SituationalSafety.RoadHazard> roads) {
        mRoads = roads;

        double[] startLatitudes = new double[roads.size()];
        double[] startLongitudes = new double[roads.size()];

        double[] endLatitudes = new double[roads.size()];
        double[] endLongitudes = new double[roads.size()];

        for (int i = 0; i < roads.size(); i++) {
            startLatitudes[i] = roads.get(i).getStart().getLatitude();
            startLongitudes[i] = roads.get(i).getStart().getLongitude();

            endLatitudes[i] = roads.get(i).getEnd().getLatitude();
            endLongitudes[i] = roads.get(i).getEnd().getLongitude();
        }

        // Arguments go longitude-first for both ends: start longitudes, start latitudes, end
        // longitudes, end latitudes.
        mRoadsGeometry = new RoadHazardsWrapper(startLongitudes, startLatitudes, endLongitudes, endLatitudes);
    }





    private ArrayList<SituationalSafety.RoadHazard> getRoadsFromIndexes(ArrayList<Integer> indexes) {
        ArrayList<SituationalSafety.RoadHazard> roads = new ArrayList<>();
        // A null list, which the polygon query leaves when the library rejects the polygon,
        // becomes an empty result rather than a NullPointerException.
        if (indexes == null)
            return roads;

        for (int i : indexes) {
            roads.add(mRoads.get(i));
        }

        return roads;
    }






    /**
     * Returns the stored list itself; changing it would make position lookups from mRoadsGeometry
     * return the wrong segments.
     */
    public ArrayList<SituationalSafety.RoadHazard> getAll() {
        return mRoads;
    }










    /*
    -------------------------------------------------------------------------------------------------------------------
                                        Intersection methods
    -------------------------------------------------------------------------------------------------------------------
    */

    public ArrayList<SituationalSafety.RoadHazard> getIntersected(GeoCircle circle) {
        // Circle arguments are center latitude, center longitude, then radius in meters.
        ArrayList<Integer> intersectedIndexes = mRoadsGeometry.getIntersected(circle.getCenter().getLatitude(),
                                                                                circle.getCenter().getLongitude(),
                                                                                circle.getRadiusMeters());

        return getRoadsFromIndexes(intersectedIndexes);
    }



    public ArrayList<SituationalSafety.RoadHazard> getIntersected(ArrayList<Location> polygonVertices) {
        double[] latitudes = new double[polygonVertices.size()];
        double[] longitudes = new double[polygonVertices.size()];

        for (int i = 0; i < polygonVertices.size(); i++) {
            latitudes[i] = polygonVertices.get(i).getLatitude();
            longitudes[i] = polygonVertices.get(i).getLongitude();
        }

        // Stays null if the library throws BadPolygonCoordinatesException, which is logged and
        // then turned into an empty list by getRoadsFromIndexes, so a rejected polygon and an area
        // with no roads both give an empty list.
        ArrayList<Integer> intersectedIndexes = null;
        try {
            intersectedIndexes = mRoadsGeometry.getIntersected(longitudes, latitudes);
        } catch (BadPolygonCoordinatesException e) {
            DebugLog.write(TAG, "Unable to find intersected roads due to error: " + e.getMessage());
        }

        return getRoadsFromIndexes(intersectedIndexes);
    }
}
