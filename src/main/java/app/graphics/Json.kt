package app.graphics

import app.model.JsonConvertible
import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.toJsonObjectList(): List<JSONObject> {
    return if (this == null)
        emptyList()
    else
        (0 until length()).mapNotNull { index -> optJSONObject(index) }
}

fun JSONArray?.toStringList(): List<String> {
    return if (this == null)
        emptyList()
    else
        (0 until length()).mapNotNull { index -> optString(index) }
}

fun <T> List<T>.toJSONArray(): JSONArray = JSONArray().also { jsonArray ->
    forEach {
        // JsonConvertible items are serialized through toJson. Anything else is put as is.
        if (it is JsonConvertible) {
            jsonArray.put(it.toJson())
        } else {
            jsonArray.put(it)
        }
    }
}

fun JSONObject.longOrNull(name: String): Long? = if (has(name)) {
    // A present but non-numeric value yields 0, not null.
    optLong(name)
} else {
    null
}

/**
 * Indicates that every key in this [JSONObject] exists in [includedIn] and the values for these keys are also the same.
 *
 * The [includedIn] parameter is allowed to have more values/keys not in [this].
 */
fun JSONObject.isIncludedIn(includedIn: JSONObject?): Boolean {
    if (includedIn == null) return false
    for (key in keys()) {
        if (!includedIn.has(key)) return false
        // Values compare with equals. Nested objects and arrays only match when they are the same
        // instance. An empty receiver is always included.
        if (includedIn.opt(key) != this.opt(key)) return false
    }
    return true
}
