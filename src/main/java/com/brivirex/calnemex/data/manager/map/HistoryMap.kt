/*
 * Map variant for reviewing recorded flights: it ignores position changes and instead reloads
 * safety caches and analyzes a caller-supplied circle or point list through the inherited airspace
 * safety object and listeners. Both analyze overloads do nothing until the shared library
 * singleton holds a safety config.
 */
package com.brivirex.calnemex.data.manager.map

import android.content.Context
import android.location.Location
import com.google.android.gms.maps.GoogleMap
import com.brivirex.calnemex.data.SafeFlightLibSingleton
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle

class HistoryMap : SafetyMap {

    constructor(map: GoogleMap, context: Context, discount: Double) : super(map, context, discount)

    /**
     * Replaces the base reaction to position updates with a no-op, so this map only changes when
     * its owner calls the methods below.
     */
    override fun updateAfterPositionChange(forceUpdate: Boolean) {
        // don't do anything
    }

    fun reloadSafetyCache() {
        updateLowResolutionSafetyCache()
        updateHighResolutionSafetyCache()
    }

    fun analyzeCustomArea( area: GeoCircle ) {
        // A null config makes the call return with no analysis and no listener callback.
        val safetyConfig = SafeFlightLibSingleton.INSTANCE.safetyConfig ?: return
        mAirspaceSafety.analyzeFlightAreaSafety(area,
            mFlightSafetyUpdateListener,
            mFlightSafetyUpdateErrorListener,
            safetyConfig
        )
    }

    fun analyzeCustomArea( flightArea: ArrayList<Location> ) {
        val safetyConfig = SafeFlightLibSingleton.INSTANCE.safetyConfig ?: return
        mAirspaceSafety.analyzeFlightAreaSafety(flightArea,
            mFlightSafetyUpdateListener,
            mFlightSafetyUpdateErrorListener,
            safetyConfig
        )
    }

}
