/*
 * The session start body; key and sid are required, and referrer and source are left out of the
 * JSON when null.
 */
package app.api.model

import app.model.JsonConvertible
import org.json.JSONObject

class SessionStartRequest(val key: String, val sid: String, val referrer: String?, val source: String?) : JsonConvertible {
    override fun toJson(): JSONObject = JSONObject().put("key", key).put("sid", sid).put("referrer", referrer).put("source", source)
}
