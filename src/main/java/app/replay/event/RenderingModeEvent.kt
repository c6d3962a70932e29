/*
 * Replay record of a change of rendering mode, with a time that defaults to creation.
 */
package app.replay.event

import app.model.JsonConvertible
import org.json.JSONObject

data class RenderingModeEvent(val renderingMode: String, val time: Long = System.currentTimeMillis()) : JsonConvertible {
    override fun toJson(): JSONObject = JSONObject().put("renderingMode", renderingMode).put("time", time)
}
