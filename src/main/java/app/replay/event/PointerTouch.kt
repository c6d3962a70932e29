/*
 * Describes one touch point by its coordinates and pointer id, written to JSON as "x", "y" and
 * "id" and read back with the same keys. Multitouch stores lists of these.
 */
package app.replay.event

import app.model.JsonConvertible
import app.model.JsonDeserializer
import org.json.JSONException
import org.json.JSONObject

data class PointerTouch(var x:Int, var y:Int, var id:Int): JsonConvertible {
    @Throws(JSONException::class)
    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("x", x)
        json.put("y", y)
        json.put("id", id)
        return json
    }

    companion object : JsonDeserializer<PointerTouch> {
        @Throws(JSONException::class)
        override fun fromJson(json: JSONObject): PointerTouch {
            // Each getInt throws JSONException if its key is missing or not an int.
            return PointerTouch(
                json.getInt("x"),
                json.getInt("y"),
                json.getInt("id")
            )
        }

    }
}
