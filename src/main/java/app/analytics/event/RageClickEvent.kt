/*
 * Turns a RageClick into a rage_click event, taking its id, activity name and time.
 */
package app.analytics.event

import app.replay.event.RageClick
import org.json.JSONObject

class RageClickEvent(
    rageClick: RageClick,
    properties: JSONObject?
) : Event("RageClick", properties) {

    init {
        type = "rage_click"
        id = rageClick.id
        screenName = rageClick.activityName
        // Replaces the session-relative time that the base constructor computed.
        time = rageClick.time
    }
}
