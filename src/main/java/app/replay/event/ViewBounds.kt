/*
 * Screen rectangle of a view that round-trips through JSON under the keys x, y, width and height.
 */
package app.replay.event

import app.model.JsonConvertible
import app.model.JsonDeserializer
import org.json.JSONObject

/**
 * A view's frame on screen; the no-argument one is empty.
 */
data class ViewBounds(val x: Int = 0, val y: Int = 0, val width: Int = 0, val height: Int = 0) : JsonConvertible {
    override fun toJson(): JSONObject = JSONObject().put("x", x).put("y", y).put("width", width).put("height", height)

    companion object : JsonDeserializer<ViewBounds> {
        // getInt throws JSONException on a missing or non-numeric key; the string overload turns
        // that into null.
        override fun fromJson(json: JSONObject) =
            ViewBounds(json.getInt("x"), json.getInt("y"), json.getInt("width"), json.getInt("height"))
    }
}
