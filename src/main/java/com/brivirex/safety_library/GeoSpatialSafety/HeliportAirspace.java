/*
 * Wraps a heliport point hazard as a circular airspace of fixed radius around its location. The
 * constructor rejects non-heliport hazards, then keeps the area three ways: a GeoCircle for
 * intersection tests, a JTS polygon approximating the circle for mapping, and a WKT circle from
 * GeoUtilsWrapper for the airspace geometry index.
 */
package com.brivirex.safety_library.GeoSpatialSafety;

import android.location.Location;

import com.brivirex.geospatiallibrary.GeoUtilsWrapper;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoUtils;
import com.brivirex.skywatchutils.DebugLog;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;

import java.util.ArrayList;

/**
 * This represents a heliport airspace
 */
public class HeliportAirspace
    implements Airspace
{
    private static final String TAG = "HeliportAirspace";

    private static final double SAFE_RADIUS_METERS = 402.335;

    private final SituationalSafety.PointHazard mHazard;
    private final GeoCircle mCircle;
    private final Polygon mAirspacePolygon;
    private final String mAirspacePolygonAsWkt;
    private final FlightAreaWarning.FlightAreaWarningType mType =
        FlightAreaWarning.FlightAreaWarningType.HELIPORT_AIRSPACE;

    public HeliportAirspace(SituationalSafety.PointHazard heliport)
        throws GeoUtils.InvalidPolygonException, InvalidHeliportException, ParseException
    {
        // Only HELIPORT hazards are accepted, and this is checked before any geometry is built.
        if (!heliport.getHazardType().equals(FlightAreaWarning.FlightAreaWarningType.HELIPORT))
        {
            throw new InvalidHeliportException("Hazard must be of type heliport");
        }

        mHazard = heliport;
        // All three shapes share this center and SAFE_RADIUS_METERS, so they describe one area
        // even though the polygon only approximates the circle.
        mCircle = new GeoCircle(heliport.getLocation(), SAFE_RADIUS_METERS);
        mAirspacePolygon = GeoUtils.initPolygon(
            GeoUtils.approximateCircle(heliport.getLocation(), SAFE_RADIUS_METERS));
        // This call takes longitude before latitude.
        mAirspacePolygonAsWkt = GeoUtilsWrapper.getInstance().getCircleAsWKTAroundCenter(
            heliport.getLocation().getLongitude(), heliport.getLocation().getLatitude(),
            SAFE_RADIUS_METERS, 60);
    }

    public String getName()
    {
        return mHazard.getName();
    }

    public String getAirspaceAsWkt()
    {
        return mAirspacePolygonAsWkt;
    }

    public FlightAreaWarning.FlightAreaWarningType getType()
    {
        return mType;
    }

    public Polygon getAirspacePolygon()
    {
        return mAirspacePolygon;
    }

    /**
     * Both intersection tests use the exact circle rather than the polygon; invalid polygon
     * vertices are logged and give false.
     */
    public boolean intersects(GeoCircle circle)
    {
        return GeoUtils.intersects(circle, mCircle);
    }

    public boolean intersects(ArrayList<Location> polygonVertices)
    {
        try
        {
            return GeoUtils.intersects(mCircle, GeoUtils.initPolygon(polygonVertices).toText());
        }
        catch (GeoUtils.InvalidPolygonException e)
        {
            DebugLog.write(TAG, "Couldn't convert to polygon", e);
        }

        return false;
    }

    /**
     * Thrown by the constructor when the hazard is not of type HELIPORT.
     */
    public static class InvalidHeliportException
        extends Exception
    {
        public InvalidHeliportException(String reason)
        {
            super(reason);
        }
    }
}
