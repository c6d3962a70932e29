/*
 * Fling velocity vector, nested under values.velocity in its gesture event.
 */
package app.replay.event

import app.model.JsonConvertible
import org.json.JSONObject

data class Velocity(val x: Float, val y: Float) : JsonConvertible {
    override fun toJson(): JSONObject = JSONObject().put("x", x.toDouble()).put("y", y.toDouble())
}
