/*
 * Holds only airspace data for a covered circle, so its mappable hazards are the airspace polygons
 * alone; a null airspace database yields an empty set.
 */
package com.brivirex.safety_library.GeoSpatialSafety;

import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.MappableHazard;

import java.util.HashSet;

public class LowResolutionAirspaceData
    implements ManagableAirspaceData
{
    public final GeoCircle mCoveredCircle;
    public final AirspacesDB mAirspaceDB;

    public LowResolutionAirspaceData(GeoCircle coveredCircle, AirspacesDB airspaces)
    {
        mCoveredCircle = coveredCircle;

        mAirspaceDB = airspaces;
    }

    public GeoCircle getCoveredCircle()
    {
        return mCoveredCircle;
    }

    public HashSet<MappableHazard> getMappableHazards()
    {
        return AirspaceDataMapper.getMappableHazards(mAirspaceDB);
    }
}
