package com.brivirex.calnemex.ui.historyMap

import android.location.Location
import com.google.android.gms.maps.GoogleMap
import com.brivirex.calnemex.data.manager.map.HistoryMap

private val TAG = HistoryMapFragment::class.java.simpleName
private const val airspaceColor = 0x4D6FAA7C

/*****
 * A HistoryMapFragment is very similar to a MapFragment, however it is intended to display
 * airspace information about past, or planned, flights. It allows a user to select an area
 * and load the safety information about it.
 */
class HistoryMapFragment : MapFragment() {

    /**
     * This is lazy so that googleMap is read on first use. Using it before the map exists throws.
     */
    private val graphicsMgr by lazy {
        GraphicsManager(googleMap!!)
    }

    override fun setupSafetyMap(map: GoogleMap) {
        map.uiSettings.isMyLocationButtonEnabled = true

        // The map must be created before the setup below, which works on airspaceMap.
        airspaceMap = HistoryMap(map, context!!, Constants.safetyRefreshRateSeconds)

        map?.setOnPolygonClickListener { // Immediately toggle this back - to allow other buttons to be still usable.
            it.isClickable = true
        }

        map?.setOnPolylineClickListener {
            // Immediately toggle this back - to allow other buttons to be still usable.
            it.isClickable = true
        }

        airspaceMap?.let {
            it.checkSafetyNow()
            // The hosting context must be an AreaQuoteCallback, or this cast throws. Each result
            // is tagged with this map's id.
            it.setAreaSafety( (context as AreaQuoteCallback).let{ callback ->
                { safetyRating, e ->
                    callback?.invoke(it.id(), safetyRating, e)
                }
            } )
            // Only area safety is reported here. Terminal and direct airspace checks stay off.
            it.setEnableTerminalAirspaceSafety( false )
            it.setEnableDirectAirspaceSafety( false )
        }

        // If no location is known, the watch area and camera are left unset. Zoom 17 is close
        // street level.
        if( airspaceMap?.lastLocation != null ) {
            airspaceMap?.setWatchAreaEnabled( true )
            updateWatchArea( airspaceMap?.lastLocation, true )
            airspaceMap?.updateCameraPosition( airspaceMap?.lastLocation, 17f, true )
        }

    }

    /**
     * Reading graphicsMgr here creates it on first use, so googleMap must already be set.
     */
    override fun clearGraphics() {
        airspaceMap?.clear()
        graphicsMgr.destroyGraphics()
    }

    override fun destroy() {
        airspaceMap?.let {
            it.onDestroy()
            it.setMapClickCallback( null )
            it.setSafetyEnabled( false )
        }
        // This is cleared before super.destroy, so later calls on airspaceMap do nothing.
        airspaceMap = null
        super.destroy()
    }

    /****
     * Highlights the max airspace regulated by recreational UAS.
     */
    fun updateWatchArea( targetLocation: Location?, skipAnimation: Boolean = false ) {
        // Does nothing when the location or the map is null.
        targetLocation?.let { it ->
            airspaceMap?.let {
                // The cast relies on setupSafetyMap having created a HistoryMap.
                val maxCircle = (it as HistoryMap).mAirspaceSafety.mMaxRegulatedHeightCircle(it.lastLocation)
                it.updateUnsafeArea( maxCircle, airspaceColor, skipAnimation )
            }
        }
    }

}
