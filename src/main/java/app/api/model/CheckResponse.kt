/*
 * Models the server's check reply: whether recording and analytics are allowed, the visitor id and
 * url, the options, and the writer hosts for recording and analytics. Options and Host serialize
 * themselves, and the outer toJson nests their JSON. toJson and fromJson use the same keys. The
 * JSON keys recordingAllowed and analyticsAllowed map to the is-prefixed properties.
 */
package app.api.model

import app.model.JsonConvertible
import app.model.JsonDeserializer
import org.json.JSONObject

class CheckResponse(
    ok: Boolean?,
    val vid: String?,
    val isRecordingAllowed: Boolean,
    val isAnalyticsAllowed: Boolean,
    val visitorUrl: String?,
    val options: Options,
    val recording: Host?,
    val analytics: Host?
) : BaseResponse(ok), JsonConvertible {

    class Options(val storeGroup: String, val mobileData: Boolean, val canSwitchRenderingMode: Boolean) : JsonConvertible {
        override fun toJson(): JSONObject = JSONObject().put("storeGroup", storeGroup)
            .put("mobileData", mobileData).put("canSwitchRenderingMode", canSwitchRenderingMode)

        companion object : JsonDeserializer<Options> {
            override fun fromJson(json: JSONObject) = Options(
                json.optString("storeGroup"), json.optBoolean("mobileData"), json.optBoolean("canSwitchRenderingMode")
            )
        }
    }

    class Host(val writerHost: String) : JsonConvertible {
        override fun toJson(): JSONObject = JSONObject().put("writerHost", writerHost)
    }

    override fun toJson(): JSONObject = JSONObject().put("ok", ok).put("vid", vid)
        .put("recordingAllowed", isRecordingAllowed).put("analyticsAllowed", isAnalyticsAllowed)
        .put("visitorUrl", visitorUrl).put("options", options.toJson())
        .put("recording", recording?.toJson()).put("analytics", analytics?.toJson())

    companion object : JsonDeserializer<CheckResponse> {
        // Missing fields fall back to defaults. optBoolean gives false, so ok is never null here.
        // optString gives "", which becomes null for vid and visitorUrl. A missing options object
        // gives storeGroup "" with both flags false. A recording or analytics object without
        // writerHost makes getString throw JSONException.
        override fun fromJson(json: JSONObject) = CheckResponse(
            json.optBoolean("ok"),
            json.optString("vid").ifEmpty { null },
            json.optBoolean("recordingAllowed"),
            json.optBoolean("analyticsAllowed"),
            json.optString("visitorUrl").ifEmpty { null },
            Options.fromJson(json.optJSONObject("options") ?: JSONObject()),
            json.optJSONObject("recording")?.let { Host(it.getString("writerHost")) },
            json.optJSONObject("analytics")?.let { Host(it.getString("writerHost")) }
        )
    }
}
