/*
 * Builds a value from JSON; the string form parses the text first.
 */
package app.model

import org.json.JSONException
import org.json.JSONObject

interface JsonDeserializer<T> {
    fun fromJson(json: JSONObject): T

    /**
     * Null for null or unparsable text.
     */
    fun fromJson(json: String?): T? = try {
        // A JSONException thrown by the object overload, such as one for a missing key, also
        // yields null.
        json?.let { fromJson(JSONObject(it)) }
    } catch (e: JSONException) {
        null
    }
}
