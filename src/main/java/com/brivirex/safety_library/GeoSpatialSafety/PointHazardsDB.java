/*
 * Holds a fixed list of point hazards next to a geometry index built from their coordinates, and
 * answers which hazards fall inside a circle or a polygon. The constructor copies each hazard's
 * latitude and longitude into parallel arrays whose position i matches position i in the list, and
 * hands them to PointHazardsWrapper. Both queries ask the wrapper for matching positions and map
 * them back to hazard objects through the shared list, so that list's order and size must stay as
 * they were at construction.
 */
package com.brivirex.safety_library.GeoSpatialSafety;

import android.location.Location;

import com.brivirex.geospatiallibrary.PointHazardsWrapper;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;

import java.util.ArrayList;

/**
 * <p>
 * Stores a set of point hazards, and provides a quick way to find which hazards are encompassed by a given area
  */
public class PointHazardsDB {







    private static final String TAG = "PointHazardsDB";






/*
    -------------------------------------------------------------------------------------------------------------------
                                                    Private fields
    -------------------------------------------------------------------------------------------------------------------
    */
    private final ArrayList<SituationalSafety.PointHazard> mHazards;
    /**
     * Geometry index whose result positions are positions in mHazards; it is built once in the
     * constructor and never reassigned.
     */
    private final PointHazardsWrapper mPointsGeometry;








    /*
    -------------------------------------------------------------------------------------------------------------------
                                                Constructors and getters
    -------------------------------------------------------------------------------------------------------------------
    */

    public PointHazardsDB(ArrayList<SituationalSafety.PointHazard> hazards) {
        // Parallel arrays sized to the hazard list, so index i in both arrays describes
        // hazards.get(i).
        double[] latitudes = new double[hazards.size()];
        double[] longitudes = new double[hazards.size()];

        for (int i = 0; i < hazards.size(); i++) {
            latitudes[i] = hazards.get(i)
                                    .getLocation()
                                    .getLatitude();

            longitudes[i] = hazards.get(i)
                                    .getLocation()
                                    .getLongitude();
        }

        mHazards = hazards;
        // The wrapper takes longitudes before latitudes, the reverse of the order the arrays are
        // filled in above.
        mPointsGeometry = new PointHazardsWrapper(longitudes, latitudes);
    }



    /**
     * Returns the stored list itself, not a copy; adding, removing or reordering through it would
     * make later index lookups return the wrong hazards.
     */
    public ArrayList<SituationalSafety.PointHazard> getAll() {
        return mHazards;
    }











    /*
    -------------------------------------------------------------------------------------------------------------------
                                            Public intersection interface
    -------------------------------------------------------------------------------------------------------------------
    */

    /**
     * <p>
     *     Get all point hazards that intersect the requested area.
     * </p>
     * @param circle requested area
     * @return list of point hazards encompassed by circle
     */
    public ArrayList<SituationalSafety.PointHazard> getIntersected(GeoCircle circle) {
        // The circle goes in as center latitude, center longitude, then radius in meters, unlike
        // the polygon query, which passes longitudes first.
        ArrayList<Integer> intersectedIndexes = mPointsGeometry.getIntersected(circle.getCenter().getLatitude(),
                                                                                circle.getCenter().getLongitude(),
                                                                                circle.getRadiusMeters());

        return getHazardsFromIndexes(intersectedIndexes);
    }


    /**
     * <p>
     *      Get all point hazards that intersect the requested area.
     * </p>
     * @param polygonVertices requested area
     * @return list of point hazards encompassed by polygon
     */
    public ArrayList<SituationalSafety.PointHazard> getIntersected(ArrayList<Location> polygonVertices) {
        // Splits the vertices into parallel coordinate arrays, keeping the order the vertices were
        // given in.
        double[] latitudes = new double[polygonVertices.size()];
        double[] longitudes = new double[polygonVertices.size()];

        for (int i = 0; i < polygonVertices.size(); i++) {
            latitudes[i] = polygonVertices.get(i).getLatitude();
            longitudes[i] = polygonVertices.get(i).getLongitude();
        }

        ArrayList<Integer> intersectedIndexes = mPointsGeometry.getIntersected(longitudes, latitudes);

        return getHazardsFromIndexes(intersectedIndexes);
    }










    /*
    -------------------------------------------------------------------------------------------------------------------
                                            Intersection implementation
    -------------------------------------------------------------------------------------------------------------------
    */

    private ArrayList<SituationalSafety.PointHazard> getHazardsFromIndexes(ArrayList<Integer> indexes) {
        ArrayList<SituationalSafety.PointHazard> hazards = new ArrayList<>();

        // Each returned position is looked up directly in mHazards; the result keeps the wrapper's
        // order, and a repeated position adds the same hazard twice.
        for (int i : indexes) {
            hazards.add(mHazards.get(i));
        }

        return hazards;
    }




}
