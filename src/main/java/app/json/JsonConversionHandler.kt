/*
 * Turns one JSON-convertible item, or a list of them as a JSON array, into JSON text.
 */
package app.json

import app.graphics.toJSONArray
import app.model.JsonConvertible

class JsonConversionHandler {
    fun toJson(item: JsonConvertible): String = item.toJson().toString()

    fun toJson(items: List<JsonConvertible>): String = items.toJSONArray().toString()
}
