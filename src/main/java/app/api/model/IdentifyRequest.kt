/*
 * The identify request body: the visitor id, plus the user id and properties, which are left out
 * when null.
 */
package app.api.model

import app.model.JsonConvertible
import org.json.JSONObject

class IdentifyRequest(val vid: String, val uid: String?, val props: JSONObject?) : JsonConvertible {
    override fun toJson(): JSONObject = JSONObject().put("vid", vid).put("uid", uid).put("props", props)
}
