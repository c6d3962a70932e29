/*
 * Records a keyboard event's type, the bounds of its view and a timestamp, and converts it to and
 * from a JSON object. toJson nests the bounds' own JSON under "frame", and fromJson reads them
 * back through ViewBounds.fromJson.
 */
package app.replay.event

import app.model.JsonConvertible
import app.model.JsonDeserializer
import org.json.JSONException
import org.json.JSONObject

/**
 * time defaults to the clock at construction, but fromJson always supplies the stored value
 * instead.
 */
data class KeyboardEvent(var type:String, var viewFrame: ViewBounds, var time:Long = System.currentTimeMillis()):
    JsonConvertible {
    @Throws(JSONException::class)
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("type", type)
        json.put("frame", viewFrame.toJson())
        json.put("time", time)
        return json
    }

    companion object : JsonDeserializer<KeyboardEvent> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): KeyboardEvent {
            // A missing or mistyped key makes the org.json getters throw JSONException.
            return KeyboardEvent (
                json.getString("type"),
                ViewBounds.fromJson(json.getJSONObject("frame")),
                json.getLong("time")
            )
        }
    }
}
