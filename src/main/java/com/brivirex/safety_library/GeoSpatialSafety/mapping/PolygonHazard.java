/*
 * A hazard covering a JTS Polygon, compared and hashed by name, type, shape and the polygon's WKT
 * text.
 */
package com.brivirex.safety_library.GeoSpatialSafety.mapping;

import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning;
import com.vividsolutions.jts.geom.Polygon;

public class PolygonHazard extends MappableHazard {

    private final Polygon mPolygon;

    public PolygonHazard(String name, FlightAreaWarning.FlightAreaWarningType type, Polygon polygon) {
        mName = name;
        mType = type;
        mPolygon = polygon;
        mShape = Shape.POLYGON;
    }

    @Override
    public Polygon getMappableLocation() {
        return mPolygon;
    }

    @Override
    public int hashCode() {
        // Hashes the WKT text so that hashCode agrees with equals, which compares the same text.
        return mType.hashCode() + mShape.hashCode() + mName.hashCode() + mPolygon.toText().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof PolygonHazard)) return false;

        if (obj == this) return true;

        PolygonHazard polygonHazard = (PolygonHazard) obj;

        // Polygons are equal only when their WKT strings match exactly, so the same ring started
        // at a different vertex, or listed in reverse order, is unequal.
        return polygonHazard.mName.equals(mName) && polygonHazard.mType.equals(mType)
                && polygonHazard.mShape.equals(mShape)
                && mPolygon.toText().equals(polygonHazard.mPolygon.toText());
    }

}
