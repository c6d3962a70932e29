/*
 * Wraps an application-not-responding stack trace as an error event whose value is the trace.
 */
package app.analytics.event

import org.json.JSONObject

class AnrEvent(
    startTrace: String,
    properties: JSONObject?
) : Event(ANR_EVENT_NAME, properties) {

    init {
        type = "error"
        value = startTrace
    }

    companion object {
        const val ANR_EVENT_NAME = "ApplicationNotResponding"
    }
}
