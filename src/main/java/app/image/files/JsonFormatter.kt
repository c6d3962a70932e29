package app.image.files

import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

object JsonFormatter {
    fun bundleToJson(bundle: Bundle?): JSONObject? = bundle?.let {
        JSONObject().apply { for (key in it.keySet()) put(key, JSONObject.wrap(it.get(key))) }
    }

    fun fromString(json: String): JSONObject? = try {
        JSONObject(json)
    } catch (e: JSONException) {
        null
    }

    fun copyJson(json: JSONObject) = JSONObject(json.toString())

    /**
     * A copy of base with the values of mergeWith added. When immutable, keys already in base keep
     * their values; otherwise mergeWith's values win. Null only when both are null.
     */
    fun mergeJson(base: JSONObject?, mergeWith: JSONObject?, immutable: Boolean): JSONObject? {
        if (base == null && mergeWith == null) return null
        val merged = base?.let { copyJson(it) } ?: JSONObject()
        mergeWith?.keys()?.forEach { if (!immutable || !merged.has(it)) merged.put(it, mergeWith.get(it)) }
        return merged
    }

    /**
     * Merges in list order, so with isImmutable false a later object's values win.
     */
    fun mergeAll(list: List<JSONObject?>, isImmutable: Boolean): JSONObject? =
        list.fold(null as JSONObject?) { merged, json -> mergeJson(merged, json, isImmutable) }

    /**
     * Without the entries that have a blank key or a null value.
     */
    fun filteredProps(json: JSONObject) = JSONObject().apply {
        json.keys().forEach { if (it.isNotBlank() && !json.isNull(it)) put(it, json.get(it)) }
    }

    fun format(json: JSONObject): String? = try {
        json.toString(2)
    } catch (e: JSONException) {
        null
    }
}
