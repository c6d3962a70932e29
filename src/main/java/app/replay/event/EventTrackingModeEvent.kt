/*
 * Replay record of a tracking mode change, serialised with the mode's enum name and a time that
 * defaults to creation.
 */
package app.replay.event

import app.model.JsonConvertible
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode
import org.json.JSONObject

data class EventTrackingModeEvent(val mode: EventTrackingMode, val time: Long = System.currentTimeMillis()) : JsonConvertible {
    override fun toJson(): JSONObject = JSONObject().put("mode", mode.name).put("time", time)
}
