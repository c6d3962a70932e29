/*
 * Holds the init reply's rid, sid and play url, and converts it both ways with the same keys. In
 * fromJson a missing or empty string reads as null and a missing ok as false. playUrl is the only
 * property that can change after parsing.
 */
package app.api.model

import app.model.JsonConvertible
import app.model.JsonDeserializer
import org.json.JSONObject

class InitResponse(ok: Boolean?, val rid: String?, val sid: String?, var playUrl: String?) : BaseResponse(ok), JsonConvertible {

    override fun toJson(): JSONObject = JSONObject().put("ok", ok).put("rid", rid).put("sid", sid).put("playUrl", playUrl)

    companion object : JsonDeserializer<InitResponse> {
        override fun fromJson(json: JSONObject) = InitResponse(
            json.optBoolean("ok"),
            json.optString("rid").ifEmpty { null },
            json.optString("sid").ifEmpty { null },
            json.optString("playUrl").ifEmpty { null }
        )
    }
}
