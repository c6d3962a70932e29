/*
 * A hazard at a single LatLng, with equality and hashing covering name, type, shape and the point.
 */
package com.brivirex.safety_library.GeoSpatialSafety.mapping;

import android.location.Location;

import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng;

public class PointHazard extends MappableHazard {
    private final LatLng mPoint;

    public PointHazard(String name, FlightAreaWarning.FlightAreaWarningType type, LatLng location) {
        mShape = Shape.POINT;
        mType = type;
        mName = name;

        mPoint = location;
    }

    @Override
    public Location getMappableLocation() {
        return mPoint;
    }

    @Override
    public int hashCode() {
        // mPoint.hashCode is the LatLng hash, fixed at construction from its coordinates.
        return mType.hashCode() + mShape.hashCode() + mName.hashCode() + mPoint.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;

        if (!(obj instanceof PointHazard)) return false;

        if (obj == this) return true;

        PointHazard pointObj = (PointHazard) obj;

        // Coordinates must match exactly as doubles, with none of the distance tolerance
        // LineHazard allows, so points a millimeter apart are unequal.
        return pointObj.mName.equals(mName) && pointObj.mType.equals(mType) &&
                pointObj.mShape.equals(mShape) &&
                pointObj.mPoint.getLatitude() == mPoint.getLatitude() &&
                pointObj.mPoint.getLongitude() == mPoint.getLongitude();
    }
}
