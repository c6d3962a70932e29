/*
 * Replay record of a connectivity change, with a time that defaults to creation.
 */
package app.session.manager.connectivity.event

import app.model.JsonConvertible
import org.json.JSONObject

data class ConnectionEvent(val connected: Boolean, val time: Long = System.currentTimeMillis()) : JsonConvertible {
    override fun toJson(): JSONObject = JSONObject().put("connected", connected).put("time", time)
}
