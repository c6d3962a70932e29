/*
 * Writes the check request's five fields as JSON; org.json's put removes a key whose value is
 * null, so null fields are left out.
 */
package app.api.model

import app.model.JsonConvertible
import org.json.JSONObject

class CheckRequest(val key: String?, val vid: String?, val uid: String?, val props: JSONObject?, val cdId: String?) : JsonConvertible {
    override fun toJson(): JSONObject = JSONObject().put("key", key).put("vid", vid).put("uid", uid).put("props", props).put("cdId", cdId)
}
