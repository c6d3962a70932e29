/*
 * Builds an error event with an empty name that carries a crash stack trace and screen name.
 */
package app.analytics.event

import org.json.JSONObject

class CrashEvent(
    crashStackTrace: String,
    screenName: String,
    properties: JSONObject?
) : Event("", properties) {

    init {
        type = "error"
        this.screenName = screenName
        value = crashStackTrace
    }
}
