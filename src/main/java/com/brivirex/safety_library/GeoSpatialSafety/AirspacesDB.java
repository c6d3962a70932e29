/*
 * Holds a fixed list of airspaces and answers which of them intersect a circle or a polygon. The
 * constructor hands each airspace's WKT, in list order, to a geometry wrapper; queries get integer
 * indexes back from it and map them to airspaces by position, so the list and the wrapper must
 * stay aligned.
 */
package com.brivirex.safety_library.GeoSpatialSafety;

import android.location.Location;

import com.brivirex.geospatiallibrary.AirspaceHazardsWrapper;
import com.brivirex.geospatiallibrary.BadPolygonCoordinatesException;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.skywatchutils.DebugLog;

import java.util.ArrayList;

/**
 * This represents a data structure containing type Airspace objects. It provides flexibility
 * in adding different types of airspaces (FAA ones, heliports, etc)
 */
public class AirspacesDB
{
    private static final String TAG = "AirspacesDB";

    private final ArrayList<Airspace> mAirspaces;
    private final AirspaceHazardsWrapper mAirspaceHazardsGeometry;

    public AirspacesDB(ArrayList<Airspace> airspaces)
    {
        mAirspaces = airspaces;

        // Index i of this array must match index i of mAirspaces, since returned indexes are
        // looked up directly in the list.
        String[] airspacesAsWkt = new String[mAirspaces.size()];
        for (int i = 0; i < mAirspaces.size(); i++)
        {
            airspacesAsWkt[i] = mAirspaces.get(i).getAirspaceAsWkt();
        }

        mAirspaceHazardsGeometry = new AirspaceHazardsWrapper(airspacesAsWkt);
    }

    /**
     * Returns the stored list itself; adding, removing or reordering entries through it would
     * break the index mapping the queries rely on.
     */
    public ArrayList<Airspace> getAll()
    {
        return mAirspaces;
    }

    public ArrayList<Airspace> getIntersected(GeoCircle circle)
    {
        int[] res = mAirspaceHazardsGeometry.getIndexesIntersectedWithCircle(
            circle.getCenter().getLatitude(), circle.getCenter().getLongitude(),
            circle.getRadiusMeters());

        return indexesToAirspaces(res);
    }

    public ArrayList<Airspace> getIntersected(ArrayList<Location> polygonVertices)
    {
        double[] lats = new double[polygonVertices.size()];
        double[] lngs = new double[polygonVertices.size()];
        for (int i = 0; i < polygonVertices.size(); i++)
        {
            lats[i] = polygonVertices.get(i).getLatitude();
            lngs[i] = polygonVertices.get(i).getLongitude();
        }

        int[] res = new int[0];
        try
        {
            // The wrapper takes longitudes before latitudes, the reverse of the circle query's
            // argument order.
            res = mAirspaceHazardsGeometry.getIndexesIntersectedWithPolygon(lngs, lats);
        }
        catch (BadPolygonCoordinatesException e)
        {
            // A bad polygon is logged and res stays empty, so the caller gets an empty list
            // instead of an exception.
            DebugLog.write(TAG, "Unable to find intersected airspaces due to error: " +
                e.getMessage());
        }
        return indexesToAirspaces(res);
    }

    private ArrayList<Airspace> indexesToAirspaces(int[] indexes)
    {
        ArrayList<Airspace> intersected = new ArrayList<>();
        for (int index: indexes)
        {
            intersected.add(mAirspaces.get(index));
        }

        return intersected;
    }
}
