/*
 * Builds an airspace from a WKT polygon, a class string and a floor height, sorting it into a
 * flight-area warning type at construction. The class string is mapped to an enum, then
 * calculateAirspaceType picks TFR, prohibited, primary or secondary airport airspace, or throws,
 * so only those four types are ever stored. Intersection tests go through GeoUtils against the
 * stored WKT, while the parsed JTS polygon is kept for mapping.
 */
package com.brivirex.safety_library.GeoSpatialSafety;

import android.location.Location;

import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoUtils;
import com.brivirex.skywatchutils.DebugLog;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;

import java.util.ArrayList;

/**
 * This represents an airspace, a volume of space of the earth's atmosphere of which the use has
 * been regulated to promote safe and efficient flight operations in the area.
 * Generally those are defined using horizontal and vertical limits.
 */
public class FAAAirspace
    implements Airspace
{
    private static final String TAG = "FAAAirspace";

    private final String mName;
    private final String mWktPolygon;
    private final Polygon mPolygon; // To be used with JTS
    private final double mFloorMeters; // floor of airspace in meters
    private final FlightAreaWarning.FlightAreaWarningType mType;

    public enum AirspaceClass
    {
        B, C, D, E2, E3, E4, PROHIBITED, TFR, other
    }

    /**
     * The type is computed before the polygon is parsed, so a class or floor that fits no type
     * fails with MalformedHazardException before any WKT parsing.
     */
    public FAAAirspace(
        String shapeAsPolygon, String name, String classType, double floorMeters)
        throws SituationalSafety.MalformedHazardException, GeoUtils.InvalidPolygonException,
        ParseException
    {
        mName = name;
        mFloorMeters = floorMeters;
        mType = calculateAirspaceType(classType, floorMeters);
        mWktPolygon = shapeAsPolygon;
        mPolygon = GeoUtils.initPolygon(mWktPolygon);
    }

    private static AirspaceClass getAirspaceClass(String classString)
    {
        // Matches exact strings only; anything unrecognised, including other letter case, maps to
        // other, which calculateAirspaceType then rejects.
        return switch (classString)
        {
            case "CLASS_E4" -> AirspaceClass.E4;
            case "CLASS_E3" -> AirspaceClass.E3;
            case "CLASS_E2" -> AirspaceClass.E2;
            case "CLASS_D" -> AirspaceClass.D;
            case "CLASS_C" -> AirspaceClass.C;
            case "CLASS_B" -> AirspaceClass.B;
            case "PROHIBITED" -> AirspaceClass.PROHIBITED;
            case "TFR" -> AirspaceClass.TFR;
            default -> AirspaceClass.other;
        };
    }

    private static FlightAreaWarning.FlightAreaWarningType calculateAirspaceType(
        String classString, double floorMeters) throws SituationalSafety.MalformedHazardException
    {
        AirspaceClass airspaceClass = getAirspaceClass(classString);

        // TFR and prohibited return before the floor is looked at, so their floor can be any
        // value.
        if (airspaceClass == AirspaceClass.TFR)
        {
            return FlightAreaWarning.FlightAreaWarningType.TFR;
        }
        if (airspaceClass == AirspaceClass.PROHIBITED)
        {
            return FlightAreaWarning.FlightAreaWarningType.PROHIBITED_AIRSPACES;
        }
        // A floor of exactly 0.0 marks primary airport airspace; this test must come before the
        // next one, which would also accept 0.
        if ((airspaceClass == AirspaceClass.B || airspaceClass == AirspaceClass.C ||
            airspaceClass == AirspaceClass.D) && floorMeters == 0.0d)
        {
            return FlightAreaWarning.FlightAreaWarningType.AIRPORT_PRIMARY_AIRSPACE;
        }

        // Any other B, C or D floor up to 400 meters is secondary, e.g. CLASS_C at 120.0 gives
        // AIRPORT_SECONDARY_AIRSPACE while CLASS_C at 450.0 falls through.
        if ((airspaceClass == AirspaceClass.B || airspaceClass == AirspaceClass.C ||
            airspaceClass == AirspaceClass.D) && (floorMeters <= 400d))
        {
            return FlightAreaWarning.FlightAreaWarningType.AIRPORT_SECONDARY_AIRSPACE;
        }

        // Reached for class E, other, and B, C or D floors above 400, e.g. CLASS_E2 at any floor.
        throw new SituationalSafety.MalformedHazardException("Not a proper airport airsapce");
    }

    public FlightAreaWarning.FlightAreaWarningType getType()
    {
        return mType;
    }

    public Polygon getAirspacePolygon()
    {
        return mPolygon;
    }

    public String getName()
    {
        return mName;
    }

    public boolean intersects(GeoCircle circle)
    {
        return GeoUtils.intersects(circle, mWktPolygon);
    }

    public boolean intersects(ArrayList<Location> polygonVertices)
    {
        try
        {
            // The vertices become a JTS polygon and then WKT so both sides of the test are WKT;
            // invalid vertices are logged and count as no intersection.
            return GeoUtils.intersects(GeoUtils.initPolygon(polygonVertices).toText(),
                mWktPolygon);
        }
        catch (GeoUtils.InvalidPolygonException e)
        {
            DebugLog.write(TAG, "Couldn't convert polygon vertices", e);
        }

        return false;
    }

    public String getAirspaceAsWkt()
    {
        return mWktPolygon;
    }
}
