/*
 * Turns airspace and point-hazard collections into sets of MappableHazard for drawing, one
 * overload per source; a null source gives an empty set rather than an error.
 */
package com.brivirex.safety_library.GeoSpatialSafety;

import com.brivirex.safety_library.GeoSpatialSafety.mapping.MappableHazard;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.PointHazard;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.PolygonHazard;

import java.util.HashSet;

public class AirspaceDataMapper
{
    public static HashSet<MappableHazard> getMappableHazards(AirspacesDB airspacesDB)
    {
        HashSet<MappableHazard> mappableList = new HashSet<>();
        if (airspacesDB == null)
        {
            return mappableList;
        }

        // Each airspace becomes a PolygonHazard from its name, warning type and JTS polygon;
        // hazards that are equal collapse in the set.
        for (Airspace current: airspacesDB.getAll())
        {
            mappableList.add(new PolygonHazard(current.getName(), current.getType(),
                current.getAirspacePolygon()));
        }

        return mappableList;
    }

    public static HashSet<MappableHazard> getMappableHazards(PointHazardsDB pointHazardsDB)
    {
        HashSet<MappableHazard> mappableList = new HashSet<>();
        if (pointHazardsDB == null)
        {
            return mappableList;
        }

        // Point hazards keep only their name, hazard type and location.
        for (SituationalSafety.PointHazard current: pointHazardsDB.getAll())
        {
            mappableList.add(new PointHazard(current.getName(), current.getHazardType(),
                current.getLocation()));
        }

        return mappableList;

    }
}
