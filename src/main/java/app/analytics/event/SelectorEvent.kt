/*
 * Turns a ClickEvent into a selector event with the given type and the click's id, names and
 * duration.
 */
package app.analytics.event

import app.core.context.SdkContext
import app.replay.event.ClickEvent
import org.json.JSONObject

class SelectorEvent(
    type: String,
    selector: ClickEvent,
    properties: JSONObject?
) : Event("Selector", properties) {

    init {
        this.type = type
        id = selector.id
        screenName = selector.activityName
        value = selector.viewName
        duration = selector.duration

        // Appended to the empty list the base constructor created, in the order selector, view,
        // activity.
        elements.add(selector.selectorName)
        elements.add(selector.viewName)
        elements.add(selector.activityName)

        // Overrides the base time with the current time minus the session start.
        time = System.currentTimeMillis() - SdkContext.getSessionManager().sessionStartTime
    }
}
