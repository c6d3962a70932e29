package app.replay.event

import app.image.files.RandomStrings

/**
 * A recognised gesture. Rotation and pinch events of one gesture share an event id, and the one
 * sent when the fingers lift has lastMove set; the other gestures are single events.
 */
class GestureEvent private constructor(
    val type: String,
    val eventId: String,
    val lastMove: Boolean,
    val viewBounds: ViewBounds,
    val source: EventSource,
    val viewPointerIds: List<String>,
    val speed: Float? = null,
    val velocityVector: Velocity? = null,
    val rotationRadians: Float? = null,
    val scale: Float? = null,
    val time: Long = System.currentTimeMillis()
) {
    companion object {
        fun fling(
            viewBounds: ViewBounds,
            source: EventSource,
            viewPointerIds: List<String>,
            speed: Float,
            velocityVector: Velocity
        ) = GestureEvent(
            "fling", RandomStrings.newUuid(), true, viewBounds, source, viewPointerIds,
            speed = speed, velocityVector = velocityVector
        )

        fun longPress(viewBounds: ViewBounds, source: EventSource, viewPointerIds: List<String>) =
            GestureEvent("long_press", RandomStrings.newUuid(), true, viewBounds, source, viewPointerIds)

        fun doubleTap(viewBounds: ViewBounds, source: EventSource, viewPointerIds: List<String>) =
            GestureEvent("double_tap", RandomStrings.newUuid(), true, viewBounds, source, viewPointerIds)

        fun rotation(
            eventId: String,
            lastMove: Boolean,
            viewBounds: ViewBounds,
            source: EventSource,
            viewPointerIds: List<String>,
            rotationRadians: Float
        ) = GestureEvent(
            "rotation", eventId, lastMove, viewBounds, source, viewPointerIds,
            rotationRadians = rotationRadians
        )

        fun pinch(
            eventId: String,
            lastMove: Boolean,
            viewBounds: ViewBounds,
            source: EventSource,
            viewPointerIds: List<String>,
            scale: Float
        ) = GestureEvent("pinch", eventId, lastMove, viewBounds, source, viewPointerIds, scale = scale)
    }
}
