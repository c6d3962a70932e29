/*
 * Gives React Native one method, setFlight, which hands an airspace text and a flight path text to
 * the fragment held by the shared HistoryMapFragmentManager. The airspace becomes a bundle and the
 * path becomes a list of locations. Either may be null. A path that fails to parse as a line
 * string is logged and passed on as null, so the call does not fail.
 */
package ai.galmevel.droneinsurance.flightHistory

import android.location.Location
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.brivirex.calnemex.utils.createAirspaceBundle
import com.brivirex.skywatchutils.DebugLog
import com.brivirex.skywatchutils.FailedToParseGeometry
import com.brivirex.skywatchutils.UnexpectedGeometry
import com.brivirex.skywatchutils.parseLineString

private val MODULE_TAG = HistoryMapFragmentModule::class.java.simpleName
class HistoryMapFragmentModule(
    private val mReactContext: ReactApplicationContext,
    private val mHistoryMapFragmentManager: HistoryMapFragmentManager
) :
    ReactContextBaseJavaModule(mReactContext) {

    @ReactMethod
    fun setFlight(airspace: String?, flightPath: String?) {
        val fragment = mHistoryMapFragmentManager.fragment
        if (fragment == null) {
            DebugLog.write(MODULE_TAG, "Can't set airspace, fragment is null")
            return
        }

        fragment.setAirspace(
            airspace?.let { createAirspaceBundle(it) },
            getFlightPathCoordinates(flightPath)
        )
    }

    private fun getFlightPathCoordinates(flightPath: String?): List<Location>? {
        // Only the two geometry parse errors are swallowed; any other exception from parsing still
        // reaches the caller of setFlight.
        return try {
            flightPath?.let { parseLineString(it) }
        } catch (ex: Exception) {
            when (ex) {
                is UnexpectedGeometry, is FailedToParseGeometry -> {
                    DebugLog.write(MODULE_TAG, "Couldn't create flight path coordinates", ex)
                    null
                }
                else -> throw ex
            }
        }
    }
    override fun getName(): String {
        return "HistoryMapFragment"
    }
}
