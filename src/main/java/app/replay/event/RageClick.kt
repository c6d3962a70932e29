/*
 * Marks a rage click in a named activity at a given time, with an id, and serializes it to JSON
 * under "vc_class_name", "time" and "id".
 */
package app.replay.event

import app.image.files.RandomStrings
import app.image.files.JsonFormatter
import app.model.JsonConvertible
import app.model.JsonDeserializer
import org.json.JSONException
import org.json.JSONObject

/**
 * When no id is passed, a random URL-safe string from RandomStrings is used. fromJson instead
 * restores the stored id, so a round trip keeps the same id.
 */
class RageClick(
    val activityName: String,
    var time:Long,
    var id: String = RandomStrings.randomSaltUrlSafe()
): JsonConvertible {
    /**
     * toJson does not write type and fromJson does not read it, so after a round trip it is always
     * "rage_click".
     */
    var type = "rage_click"

    override fun toJson(): JSONObject {
        val json = JSONObject()
        // activityName is stored under "vc_class_name", the same key fromJson reads.
        json.put("vc_class_name", activityName)
        json.put("time",time)
        json.put("id", id)
        return json
    }

    override fun toString(): String = JsonFormatter.format(toJson()) ?: "undefined"

    companion object : JsonDeserializer<RageClick> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): RageClick {
            return RageClick(
                json.getString("vc_class_name"),
                json.getLong("time"),
                json.getString("id")
            )
        }
    }
}
