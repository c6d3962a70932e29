package app.replay.event

import app.image.files.RandomStrings
import app.model.JsonConvertible
import org.json.JSONObject

/**
 * A click on a view; activityName, viewName and selectorName are the window, view tag and
 * identifier that analytics read.
 */
class ClickEvent(
    val viewBounds: ViewBounds,
    identifier: String,
    windowName: String,
    viewTag: String,
    val type: String,
    val timeMs: Long,
    val webInfoIndex: Int
) : JsonConvertible {
    val id = RandomStrings.randomSaltUrlSafe()
    val selectorName = identifier
    val activityName = windowName
    val viewName = viewTag
    val duration = 0L

    override fun toJson(): JSONObject = JSONObject().put("id", id).put("type", type).put("frame", viewBounds.toJson())
        .put("selector", selectorName).put("vc_class_name", activityName).put("view", viewName).put("time", timeMs)
        .put("webInfoIndex", webInfoIndex)
}
