/*
 * Base class for map hazards, holding a name, a warning type and a Shape that each subclass sets
 * in its constructor. getMappableLocation exposes the subclass's geometry as a plain Object.
 */
package com.brivirex.safety_library.GeoSpatialSafety.mapping;

import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning;

public abstract class MappableHazard {
    protected String mName;
    protected FlightAreaWarning.FlightAreaWarningType mType;
    protected Shape mShape;

    public Shape getShape() {
        return mShape;
    }

    public String getName() {
        return mName;
    }

    public FlightAreaWarning.FlightAreaWarningType getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        // Combines the three fields with XOR; the point, line and polygon subclasses override this
        // with sums instead.
        return mType.hashCode() ^ mShape.hashCode() ^ mName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;

        if (!(obj instanceof MappableHazard)) return false;

        if (obj == this) return true;

        MappableHazard mappableObj = (MappableHazard) obj;
        // The other hazard's name, type and shape must be non-null, since their equals methods are
        // called on it.
        return mappableObj.mName.equals(mName) && mappableObj.mType.equals(mType) && mappableObj.mShape.equals(mShape);
    }

    public abstract Object getMappableLocation();

    public enum Shape {
        POINT, LINE, POLYGON
    }
}
