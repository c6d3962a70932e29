/*
 * Holds one snapshot of several pointer touches with a time, serialized as a JSON array of touch
 * objects plus a "time" field. fromJson rebuilds each element with PointerTouch.fromJson, so the
 * two classes' key names must stay in step.
 */
package app.replay.event

import app.graphics.toJSONArray
import app.graphics.toJsonObjectList
import app.model.JsonConvertible
import app.model.JsonDeserializer
import org.json.JSONException
import org.json.JSONObject

data class Multitouch @JvmOverloads constructor(var touches:List<PointerTouch>, var time:Long = System.currentTimeMillis()):
    JsonConvertible {
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("touches", touches.toJSONArray())
        json.put("time", time)
        return json
    }

    companion object : JsonDeserializer<Multitouch>{
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): Multitouch {
            // The touches keep the order of the JSON array.
            return Multitouch(
                json.getJSONArray("touches").toJsonObjectList().map { PointerTouch.fromJson(it) },
                json.getLong("time")
            )
        }
    }
}
