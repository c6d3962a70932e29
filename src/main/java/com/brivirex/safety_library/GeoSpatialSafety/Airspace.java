package com.brivirex.safety_library.GeoSpatialSafety;

import android.location.Location;

import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;

/**
 * This represents an airspace: an area of the world with an associated FlightAreaWarningType and
 * an associated polygon
 */
public interface Airspace
{
    /**
     * True when the circle overlaps this airspace.
     */
    boolean intersects(GeoCircle circle);

    /**
     * The vertices are taken as one polygon and tested for overlap with this airspace.
     */
    boolean intersects(ArrayList<Location> polygonVertices);

    String getName();

    FlightAreaWarning.FlightAreaWarningType getType();
    /**
     * AirspacesDB builds its geometry index from this text, so it must describe the same shape.
     */
    String getAirspaceAsWkt();
    Polygon getAirspacePolygon();
}
