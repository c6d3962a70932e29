/*
 * Adds a flight-area hazard type to a Warning, and makes equality and hashing include that type on
 * top of the base class's text and category.
 */
package com.brivirex.safety_library.GeoSpatialSafety;

import com.brivirex.safety_library.Warning;

import java.util.Objects;

/**
 * This is a warning that is associated with a flight area hazard type
 *
 */
public class FlightAreaWarning
    extends Warning
{
    /**
     * The inline comments group the values into flight zones, flight types and flight boundary;
     * FAAAirspace and HeliportAirspace produce some of the flight-zone values.
     */
    public enum FlightAreaWarningType
    {
        // Flight zone
        WEATHER, HOSPITAL, CONTROLLED_AIRSPACE, SCHOOL, PRISON, HELIPORT, POWER_PLANT, AIRPORT,
        AIRPORT_PRIMARY_AIRSPACE, AIRPORT_SECONDARY_AIRSPACE, TFR, NOT_IN_AREA_OF_AVAILABILITY,
        PROHIBITED_AIRSPACES, HELIPORT_AIRSPACE, SPECIAL_USE_AIRSPACE,
        // flight type
        CROWD, ROAD_LARGE, ROAD_MEDIUM, ROAD_SMALL,
        // Flight boundary
        FLIGHT_AREA_SIZE
    }

    private final FlightAreaWarningType mHazardType;

    public FlightAreaWarning(
        String warningText, String description, WarningType warningType, WarningSeverity severity,
        FlightAreaWarningType hazardType)
    {
        super(warningText, description, warningType, severity);
        mHazardType = hazardType;
    }

    public FlightAreaWarningType getHazardType() { return mHazardType; }

    @Override
    public boolean equals(Object other)
    {
        // Base equality checks null, identity, category and text; this adds the subclass check and
        // hazard type, so two warnings differing only in hazard type are unequal.
        if (!super.equals(other))
        {
            return false;
        }
        if (!(other instanceof FlightAreaWarning))
        {
            return false;
        }
        FlightAreaWarning otherWarning = (FlightAreaWarning)other;

        if (otherWarning.mHazardType != this.mHazardType)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Only the fields compared in equals
        return Objects.hash(this.getWarningText(), this.getType(), mHazardType);
    }
}
