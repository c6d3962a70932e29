/*
 * Turns an intercepted network request into a request event with its URL, timing and screen.
 */
package app.analytics.event

import app.core.context.SdkContext
import app.network.interception.InterceptedRequest
import org.json.JSONObject

class RequestEvent(
    interceptedRequest: InterceptedRequest,
    properties: JSONObject?
) : Event("request", properties) {

    init {
        type = "request"
        value = interceptedRequest.url().toString()
        // The start time is made relative to the session start; for example, start 5000 and
        // session 2000 give 3000.
        time = interceptedRequest.startTime() - SdkContext.getSessionManager().sessionStartTime
        duration = interceptedRequest.duration()
        screenName = interceptedRequest.screenName()
    }
}
