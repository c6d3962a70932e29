/*
 * Creates screen enter and exit events with a caller-supplied id, type and duration. The companion
 * maps ViewState to an event type and builds a JSON object from a ViewType code. The time is
 * measured from the session start.
 */
package app.analytics.event

import app.core.context.SdkContext
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType
import org.json.JSONException
import org.json.JSONObject

class ScreenEvent(
    id: String,
    screenName: String,
    duration: Long,
    type: String,
    properties: JSONObject?
) : Event("Screen", properties) {

    companion object {
        /**
         * Puts the view type's code under "type".
         */
        fun generateViewTypeJson(viewType: ViewType): JSONObject {
            val viewTypeJson = JSONObject()
            try {
                viewTypeJson.put("type", viewType.code)
            } catch (e: JSONException) {
                // the object is returned without the type
            }
            return viewTypeJson
        }

        fun viewStateToEventType(viewState: ViewState): String {
            // START gives "url"; every other state gives "url_exit".
            return if (viewState == ViewState.START) "url" else "url_exit"
        }
    }

    init {
        // Uses the caller's type, usually the result of viewStateToEventType, in place of the
        // default "custom".
        this.type = type
        this.id = id
        this.screenName = screenName
        // Recomputed here from the current time minus the session start, replacing the time the
        // base set.
        time = System.currentTimeMillis() - SdkContext.getSessionManager().sessionStartTime
        this.duration = duration
    }
}
