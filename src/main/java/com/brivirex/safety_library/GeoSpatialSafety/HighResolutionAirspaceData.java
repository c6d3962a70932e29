package com.brivirex.safety_library.GeoSpatialSafety;

import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.MappableHazard;

import java.util.HashSet;

/**
 * Bundles the airspaces, roads and point hazards available for a covered circle, and merges the
 * airspace polygons and point hazards into one set of mappable hazards; roads are not included in
 * that set.
 */
public class HighResolutionAirspaceData
    implements ManagableAirspaceData
{
    public final GeoCircle mCoveredCircle;
    public final AirspacesDB mPointHazardAirspacesDB;
    public final RoadsDB mRoadsDB;
    public final PointHazardsDB mPointHazardsDB;

    public HighResolutionAirspaceData(GeoCircle coveredCircle, AirspacesDB airspaces, RoadsDB roads,
        PointHazardsDB hazards)
    {
        mCoveredCircle = coveredCircle;
        mPointHazardAirspacesDB = airspaces;
        mRoadsDB = roads;
        mPointHazardsDB = hazards;
    }

    public GeoCircle getCoveredCircle()
    {
        return mCoveredCircle;
    }

    public HashSet<MappableHazard> getMappableHazards()
    {
        HashSet<MappableHazard> mappableHazards = new HashSet<>();
        // Either database may be null, since the mapper returns an empty set for a null source.
        mappableHazards.addAll(AirspaceDataMapper.getMappableHazards(mPointHazardAirspacesDB));
        mappableHazards.addAll(AirspaceDataMapper.getMappableHazards(mPointHazardsDB));
        return mappableHazards;
    }
}
