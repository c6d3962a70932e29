/*
 * Records a named custom event, storing its duration and an optional reason as the value.
 */
package app.analytics.event

import org.json.JSONObject

class CustomEvent(
    eventName: String,
    duration: Long,
    props: JSONObject?,
    reason: String = ""
) : Event(eventName, props) {

    init {
        type = "custom"
        this.duration = duration
        value = reason
    }
}
