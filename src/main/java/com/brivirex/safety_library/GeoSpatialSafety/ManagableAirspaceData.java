package com.brivirex.safety_library.GeoSpatialSafety;

import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.MappableHazard;

import java.util.HashSet;

/**
 * This represents a data structure containing airspace information covering a certain area
 */
public interface ManagableAirspaceData
{
    // Returns the circle of coverage of the airspace data
    GeoCircle getCoveredCircle();

    /**
     * The hazards to draw for the covered area, as a new set on each call.
     */
    public HashSet<MappableHazard> getMappableHazards();
}
