/*
 * Pairs an orientation integer with a time so it can serve as a TimedValue whose value() is the
 * orientation. It converts to and from JSON with the keys "time" and "orientation", and toString
 * prints that JSON formatted.
 */
package app.replay.event

import app.image.files.JsonFormatter
import app.util.geometry.TimedValue
import app.model.JsonConvertible
import app.model.JsonDeserializer
import org.json.JSONException
import org.json.JSONObject

data class OrientationEvent(override var time: Long, var orientation: Int) : TimedValue<Int>(),
    JsonConvertible {
    override fun value(): Int  = orientation

    override fun toJson(): JSONObject {
        return JSONObject().also {
            it.put("time", time)
            it.put("orientation", orientation)
        }
    }

    override fun toString(): String {
        val json: JSONObject = toJson()
        // Falls back to "undefined" when the formatter returns null.
        return JsonFormatter.format(json) ?: "undefined"
    }
    companion object : JsonDeserializer<OrientationEvent> {
        /**
         * Both keys are required: getLong and getInt throw JSONException if a key is absent or not
         * numeric.
         */
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): OrientationEvent
                = OrientationEvent(json.getLong("time"),json.getInt("orientation"))

    }
}
