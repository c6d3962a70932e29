/*
 * Turns callbacks from a touch gesture detector into replay events. Raw pointer positions go to
 * the multitouch callback as "move" or "tap". Flings, long presses, double taps, rotations,
 * pinches, clicks and rage clicks go to the gesture callback. onDown captures the offset that
 * toTouches adds to every pointer to turn view-local coordinates into screen coordinates. Scroll
 * moves are held back until enough distance builds up, and rotation and pinch updates until the
 * value changes enough, with one random id per rotation or pinch. onUp reports the last scroll
 * position and closes any open rotation or pinch, resetting that shared state for the next
 * gesture.
 */
package app.gesture

import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import app.gesture.TouchGestureDetector.FocusPoint
import app.gesture.TouchGestureDetector.GestureListener
import app.gesture.GestureCallbacks.GestureCallback
import app.gesture.GestureCallbacks.MultitouchCallback
import app.image.files.RandomStrings
import app.image.files.display.ScreenUtils
import app.replay.event.ClickEvent
import app.replay.event.EventSource
import app.replay.event.GestureEvent
import app.replay.event.Multitouch
import app.replay.event.PointerTouch
import app.replay.event.RageClick
import app.replay.event.Velocity
import app.replay.event.ViewBounds
import app.replay.view.ViewHitTester
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The root view is held weakly, so click building returns null once the view has been collected.
 */
class TouchGestureListener(
    private val weakRootView: WeakReference<View>?,
    private val multitouchCallback: MultitouchCallback,
    private val gestureCallback: GestureCallback
) : GestureListener() {

    // Offset between raw screen coordinates and view-local coordinates, captured on down
    private var offsetX = 0f
    private var offsetY = 0f

    /**
     * Last scroll event since the previous up; null means the next scroll is the first of a
     * gesture and is reported at once.
     */
    private var lastEvent: MotionEvent? = null
    /**
     * Distance scrolled since the last reported move, summed from the deltas of each scroll
     * callback.
     */
    private var moveDistance = 0.0

    /**
     * Rotation state lasts from the first reported rotation until onUp; the id groups all events
     * of one rotation, rotationAngle is the latest angle seen and lastRotationAngle the latest one
     * reported.
     */
    private var rotationId: String? = null
    private var rotationFocus: FocusPoint? = null
    private var rotationAngle: Float? = null
    private var lastRotationAngle: Float? = null

    /**
     * Pinch state is split the same way: latest scale versus latest reported scale, with one id
     * per pinch.
     */
    private var pinchId: String? = null
    private var pinchFocus: FocusPoint? = null
    private var pinchScale: Float? = null
    private var lastPinchScale: Float? = null

    /**
     * Lazy, so the provider is created only when a rage click or click event first needs the
     * current activity.
     */
    private val sessionHandler by lazy { SessionHandlerProvider() }

    companion object {
        // Minimum scroll distance before another move event is reported
        private val moveThreshold = 0.07f * ScreenUtils.density()
    }

    /**
     * Each pointer becomes a touch in screen coordinates; e.g. with offsetX 400, a pointer at
     * local x 120.7 becomes 520 after truncation to Int.
     */
    private fun toTouches(event: MotionEvent): List<PointerTouch> {
        return event.pointerIndices().map { index ->
            val pointerId = event.getPointerId(index)
            PointerTouch(
                x = (event.getX(index) + offsetX).toInt(),
                y = (event.getY(index) + offsetY).toInt(),
                id = pointerId
            )
        }
    }

    /**
     * Pointer ids as strings, attached only to in-progress rotation and pinch events.
     */
    private fun pointerIdStrings(event: MotionEvent) = event.pointerIndices().map { index ->
        event.getPointerId(index).toString()
    }

    private fun MotionEvent.pointerIndices() = 0 until pointerCount

    /**
     * Speed is the length of the velocity vector, e.g. (300, 400) gives 500.
     */
    override fun onFling(event: MotionEvent, velocityX: Float, velocityY: Float) {
        gestureCallback.onGestureEvent(
            GestureEvent.fling(
                viewBounds = findViewAt(event.x, event.y),
                source = EventSource(event),
                viewPointerIds = emptyList(),
                speed = hypot(velocityX.toDouble(), velocityY.toDouble()).toFloat(),
                velocityVector = Velocity(velocityX, velocityY)
            )
        )
    }

    override fun onScroll(event: MotionEvent, distanceX: Float, distanceY: Float) {
        // e.g. distanceX 3 and distanceY 4 add 5 to the running sum.
        moveDistance += hypot(distanceX.toDouble(), distanceY.toDouble())
        // The first scroll after an up is reported no matter how far it moved, so replay gets a
        // starting position.
        if (lastEvent == null) {
            multitouchCallback.onMultitouchEvent(
                "move",
                Multitouch(touches = toTouches(event))
            )
            moveDistance = 0.0
        } else if (moveDistance >= moveThreshold) {
            // Later scrolls are reported only once the sum reaches moveThreshold, e.g. 0.21 when
            // density is 3; the sum then restarts from zero.
            multitouchCallback.onMultitouchEvent(
                "move",
                Multitouch(touches = toTouches(event))
            )
            moveDistance = 0.0
        }
        // Kept so onUp can report the final position even when the last scrolls stayed below the
        // threshold.
        lastEvent = event
    }

    /**
     * Per-gesture reset; the offset comes from the first pointer and is reused for all pointers
     * until the next down.
     */
    override fun onDown(event: MotionEvent) {
        moveDistance = 0.0
        lastRotationAngle = null
        // e.g. rawX 500 and getX 100 give offsetX 400.
        offsetX = event.rawX - event.getX(0)
        offsetY = event.rawY - event.getY(0)
    }

    override fun onLongPress(event: MotionEvent) {
        gestureCallback.onGestureEvent(
            GestureEvent.longPress(
                viewBounds = findViewAt(event.x, event.y),
                source = EventSource(event),
                viewPointerIds = emptyList()
            )
        )
    }

    /**
     * Both the show-press and the single-tap-up callbacks record the finger position as a plain
     * move.
     */
    override fun onShowPress(event: MotionEvent) {
        multitouchCallback.onMultitouchEvent(
            "move",
            Multitouch(touches = toTouches(event))
        )
    }

    override fun onSingleTapUp(event: MotionEvent) {
        multitouchCallback.onMultitouchEvent(
            "move",
            Multitouch(touches = toTouches(event))
        )
    }

    /**
     * A confirmed tap goes out twice: as a "tap" multitouch record, and as a click event that may
     * be null when no clicked view is found.
     */
    override fun onSingleTapConfirmed(event: MotionEvent) {
        val touch = Multitouch(
            touches = toTouches(event)
        )
        // Screen coordinates of the first pointer, as produced by toTouches.
        val clickPosition = Point(touch.touches.first().x, touch.touches.first().y)
        multitouchCallback.onMultitouchEvent("tap", touch)
        gestureCallback.onClickEvent(
            buildClickEvent(clickPosition)
        )
    }

    /**
     * Order here: the final move first, then the closing rotation, then the closing pinch.
     */
    override fun onUp(event: MotionEvent) {
        lastEvent?.let {
            multitouchCallback.onMultitouchEvent(
                "move",
                Multitouch(touches = toTouches(it))
            )
            // Clearing lastEvent makes the next scroll count as the first one again.
            lastEvent = null
        }
        val eventId = rotationId
        val focusPoint = rotationFocus
        val rotateAngle = rotationAngle
        // Runs only once a rotation has reported, since only then is there an id; the closing
        // event has lastMove true and carries the latest angle, even one below the reporting step.
        if (rotateAngle != null && focusPoint != null && eventId != null) {
            gestureCallback.onGestureEvent(
                GestureEvent.rotation(
                    eventId = eventId,
                    lastMove = true,
                    viewBounds = findViewAt(focusPoint.x, focusPoint.y),
                    source = EventSource(focusPoint),
                    viewPointerIds = emptyList(),
                    rotationRadians = Math.toRadians(rotateAngle.toDouble()).toFloat()
                )
            )
            rotationId = null
            rotationFocus = null
            rotationAngle = null
            lastRotationAngle = null
        }

        val pinchEventId = pinchId
        val focusPointPinch = pinchFocus
        val scale = pinchScale
        // Same closing logic for a pinch, using the latest scale seen.
        if (scale != null && focusPointPinch != null && pinchEventId != null) {
            gestureCallback.onGestureEvent(
                GestureEvent.pinch(
                    eventId = pinchEventId,
                    lastMove = true,
                    viewBounds = findViewAt(focusPointPinch.x, focusPointPinch.y),
                    source = EventSource(focusPointPinch),
                    viewPointerIds = emptyList(),
                    scale = scale
                )
            )
            pinchId = null
            pinchFocus = null
            pinchScale = null
            lastPinchScale = null
        }
    }

    override fun onDoubleTap(event: MotionEvent) {
        gestureCallback.onGestureEvent(
            GestureEvent.doubleTap(
                viewBounds = findViewAt(event.x, event.y),
                source = EventSource(event),
                viewPointerIds = emptyList()
            )
        )
    }

    /**
     * Sends an update when no angle has been reported yet or the angle moved at least 10 degrees
     * from the last reported one: after 5 is reported, 14 is skipped and 15 is sent.
     */
    override fun onRotate(event: MotionEvent, focus: FocusPoint, angleInDegrees: Float) {
        rotationFocus = focus
        rotationAngle = angleInDegrees
        if (rotationAngle == null
            || lastRotationAngle == null
            || abs((lastRotationAngle?.toDouble() ?: 0.0) - angleInDegrees.toDouble()) >= 10.0
        ) {
            lastRotationAngle = angleInDegrees
            if (rotationId == null) {
                // Created on the first report and kept until onUp, so every update of one rotation
                // shares it.
                rotationId = RandomStrings.newUuid()
            }
            // The angle goes out in radians, e.g. 90 degrees becomes about 1.571.
            gestureCallback.onGestureEvent(
                GestureEvent.rotation(
                    eventId = rotationId!!,
                    lastMove = false,
                    viewBounds = findViewAt(focus.x, focus.y),
                    source = EventSource(focus),
                    viewPointerIds = pointerIdStrings(event),
                    rotationRadians = Math.toRadians(angleInDegrees.toDouble()).toFloat()
                )
            )
        }
    }

    /**
     * Same scheme as rotation with a step of 0.25 in scale: after 1.0 is reported, 1.2 is skipped
     * and 1.25 is sent.
     */
    override fun onPinch(event: MotionEvent, focus: FocusPoint, scale: Float) {
        pinchFocus = focus
        pinchScale = scale
        if (pinchScale == null
            || lastPinchScale == null
            || abs((lastPinchScale?.toDouble() ?: 0.0) - scale.toDouble()) >= 0.25
        ) {
            lastPinchScale = scale
            if (pinchId == null) {
                pinchId = RandomStrings.newUuid()
            }
            gestureCallback.onGestureEvent(
                GestureEvent.pinch(
                    eventId = pinchId!!,
                    lastMove = false,
                    viewBounds = findViewAt(focus.x, focus.y),
                    source = EventSource(focus),
                    viewPointerIds = pointerIdStrings(event),
                    scale = scale
                )
            )
        }
    }

    /**
     * The collected events are not read; the report holds only the current activity's simple class
     * name and the wall-clock time.
     */
    override fun onRageClick(rageEvents: MutableList<MotionEvent>) {
        gestureCallback.onRageClick(
            RageClick(
                activityName = sessionHandler.getCurrentActivity().javaClass.simpleName,
                time = System.currentTimeMillis()
            )
        )
    }

    /**
     * Hit tests at the given coordinates, truncated to Int, and returns the bounds of the view it
     * hits, or a default ViewBounds when nothing is hit.
     */
    private fun findViewAt(x: Float, y: Float): ViewBounds {
        return ViewBounds().let {
            ViewHitTester.hitTest(
                rootView = weakRootView?.get(),
                x = x.toInt(),
                y = y.toInt()
            )?.let { view -> ViewHitTester.boundsOf(view) } ?: it
        }
    }

    /**
     * Returns null when the root view has been collected or no clicked view is found at the
     * position; otherwise it describes that view with its absolute bounds, identifier, class name
     * and the current activity name.
     */
    private fun buildClickEvent(clickPosition: Point): ClickEvent? {
        val rootView = weakRootView?.get() ?: return null
        return ViewHitTester.findClickedView(
            rootView = rootView,
            clickX = clickPosition.x,
            clickY = clickPosition.y
        )?.run {
            ClickEvent(
                viewBounds = ViewHitTester.absoluteBounds(this),
                identifier = ViewHitTester.viewIdentifier(this),
                windowName = sessionHandler.getCurrentActivity().javaClass.simpleName,
                viewTag = this.javaClass.simpleName,
                type = "click",
                timeMs = System.currentTimeMillis(),
                webInfoIndex = -1
            )
        }
    }
}
