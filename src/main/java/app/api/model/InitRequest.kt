/*
 * The init request body; key and writerHost are dropped from the JSON when null, and vid is
 * required.
 */
package app.api.model

import app.model.JsonConvertible
import org.json.JSONObject

class InitRequest(val key: String?, val vid: String, val writerHost: String?) : JsonConvertible {
    override fun toJson(): JSONObject = JSONObject().put("key", key).put("vid", vid).put("writerHost", writerHost)
}
