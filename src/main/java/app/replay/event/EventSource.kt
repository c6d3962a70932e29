/*
 * Screen point of a gesture, taken from a motion event or a focus point and written to JSON as
 * doubles.
 */
package app.replay.event

import android.view.MotionEvent
import app.gesture.TouchGestureDetector.FocusPoint
import app.model.JsonConvertible
import org.json.JSONObject

/**
 * Where on screen a gesture happened.
 */
data class EventSource(val x: Float, val y: Float) : JsonConvertible {
    /**
     * rawX and rawY are screen coordinates, not relative to the touched view.
     */
    constructor(event: MotionEvent) : this(event.rawX, event.rawY)

    constructor(focus: FocusPoint) : this(focus.x, focus.y)

    override fun toJson(): JSONObject = JSONObject().put("x", x.toDouble()).put("y", y.toDouble())
}
