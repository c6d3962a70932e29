/*
 * A hazard shaped as a line between two LatLng endpoints. The constructor fills in the name, type
 * and shape fields inherited from MappableHazard, and getMappableLocation returns the endpoint
 * list. Equality needs an exact match on name, type and shape, and each endpoint within the 0.5 m
 * tolerance of GeoUtils.differentLocations.
 */
package com.brivirex.safety_library.GeoSpatialSafety.mapping;

import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoUtils;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng;

import java.util.ArrayList;

public class LineHazard extends MappableHazard {
    private final ArrayList<LatLng> mLinePoints;

    /**
     * A line always holds exactly two points; equals reads indexes 0 and 1.
     */
    public LineHazard(String name, FlightAreaWarning.FlightAreaWarningType type, LatLng first, LatLng second) {
        mLinePoints = new ArrayList<LatLng>();
        mShape = Shape.LINE;
        mLinePoints.add(first);
        mLinePoints.add(second);

        mType = type;
        mName = name;
    }

    @Override
    public ArrayList<LatLng> getMappableLocation() {
        // Returns the stored list itself, so changes made by a caller alter this hazard.
        return mLinePoints;
    }

    /**
     * The endpoints take no part: equals lets them differ by up to 0.5 m.
     */
    @Override
    public int hashCode() {
        return mType.hashCode() + mShape.hashCode() + mName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;

        if (!(obj instanceof LineHazard)) return false;

        if (obj == this) return true;

        LineHazard mappableObj = (LineHazard) obj;

        // Endpoints are compared in order, first with first and second with second, so the same
        // line given in reverse order is not equal.
        return mappableObj.mName.equals(mName) && mappableObj.mType.equals(mType) &&
                mappableObj.mShape.equals(mShape) &&
                !GeoUtils.differentLocations(mLinePoints.get(0), mappableObj.mLinePoints.get(0)) &&
                !GeoUtils.differentLocations(mLinePoints.get(1), mappableObj.mLinePoints.get(1));
    }
}
