/*
 * Builds and serialises replay records of gestures. Each factory method fixes the type string and
 * its extra values. Fling, long press and double tap get a new id from RandomStrings and lastMove
 * true. Rotation and pinch take the caller's id and flag, so that one gesture's moves share an id.
 * toJson nests the frame, source and values objects.
 */
package app.replay.event

import app.graphics.toJSONArray
import app.image.files.RandomStrings
import app.model.JsonConvertible
import org.json.JSONObject

/**
 * A fling, long press, double tap, rotation or pinch. A rotation or pinch keeps one id over its
 * moves, and lastMove marks its end.
 */
class GestureEvent(
    val type: String,
    val id: String,
    val lastMove: Boolean,
    val viewBounds: ViewBounds,
    val source: EventSource,
    val viewPointerIds: List<String>,
    val values: JSONObject = JSONObject(),
    val time: Long = System.currentTimeMillis()
) : JsonConvertible {

    /**
     * values is put as the same JSONObject instance, so changes made to it after construction show
     * in later output; time defaults to creation, not to sending.
     */
    override fun toJson(): JSONObject = JSONObject().put("type", type).put("id", id).put("lastMove", lastMove)
        .put("frame", viewBounds.toJson()).put("source", source.toJson()).put("pointers", viewPointerIds.toJSONArray())
        .put("values", values).put("time", time)

    companion object {
        // Example: speed 1200f gives values {"speed":1200.0,"velocity":{"x":…,"y":…}}, with every
        // float widened to a double.
        fun fling(viewBounds: ViewBounds, source: EventSource, viewPointerIds: List<String>, speed: Float, velocityVector: Velocity) =
            GestureEvent("fling", RandomStrings.newUuid(), true, viewBounds, source, viewPointerIds,
                JSONObject().put("speed", speed.toDouble()).put("velocity", velocityVector.toJson()))

        fun longPress(viewBounds: ViewBounds, source: EventSource, viewPointerIds: List<String>) =
            GestureEvent("long_press", RandomStrings.newUuid(), true, viewBounds, source, viewPointerIds)

        fun doubleTap(viewBounds: ViewBounds, source: EventSource, viewPointerIds: List<String>) =
            GestureEvent("double_tap", RandomStrings.newUuid(), true, viewBounds, source, viewPointerIds)

        // Uses the caller's eventId rather than a new one so that each step of one rotation links
        // up; the angle goes under "rotation" as a double.
        fun rotation(eventId: String, lastMove: Boolean, viewBounds: ViewBounds, source: EventSource, viewPointerIds: List<String>, rotationRadians: Float) =
            GestureEvent("rotation", eventId, lastMove, viewBounds, source, viewPointerIds,
                JSONObject().put("rotation", rotationRadians.toDouble()))

        // The scale factor goes under "scale" as a double, sharing the caller's id across the
        // moves of one pinch.
        fun pinch(eventId: String, lastMove: Boolean, viewBounds: ViewBounds, source: EventSource, viewPointerIds: List<String>, scale: Float) =
            GestureEvent("pinch", eventId, lastMove, viewBounds, source, viewPointerIds, JSONObject().put("scale", scale.toDouble()))
    }
}
