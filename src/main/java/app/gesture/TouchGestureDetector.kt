/*
 * The owner passes each MotionEvent to onTouchEvent. It first tracks two-finger pinch and rotation
 * itself, then hands the event to GestureDetector, whose callbacks forward to the GestureListener,
 * and last reports onUp on up or cancel. startSpan and startAngle are the state kept between
 * events; a startSpan of 0 means no pinch is in progress.
 */
package app.gesture

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Turns touches into taps, scrolls, flings, long presses and double taps (through Android's
 * GestureDetector), and the first two pointers' pinch scale and rotation since they went down.
 */
class TouchGestureDetector(private val listener: GestureListener) {

    private val detector = GestureDetector(object : GestureDetector.SimpleOnGestureListener() {
        // The true returned for the down event becomes onTouchEvent's result for ACTION_DOWN,
        // which a View needs in order to keep receiving the rest of the gesture.
        override fun onDown(e: MotionEvent) = true.also { listener.onDown(e) }

        override fun onShowPress(e: MotionEvent) = listener.onShowPress(e)

        override fun onSingleTapUp(e: MotionEvent) = true.also { listener.onSingleTapUp(e) }

        // Only e2, the current event, is passed on; e1 may be null.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) =
            true.also { listener.onScroll(e2, distanceX, distanceY) }

        override fun onLongPress(e: MotionEvent) = listener.onLongPress(e)

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float) =
            true.also { listener.onFling(e2, velocityX, velocityY) }

        override fun onSingleTapConfirmed(e: MotionEvent) = true.also { listener.onSingleTapConfirmed(e) }

        override fun onDoubleTap(e: MotionEvent) = true.also { listener.onDoubleTap(e) }
    })

    private var startSpan = 0f
    private var startAngle = 0f

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // The baseline is taken only when the second pointer goes down, so a third pointer
            // does not reset it.
            MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount == 2) {
                startSpan = span(event)
                startAngle = angle(event)
            }
            // Any pointer lifting ends the pinch, even with two still down. Moves report nothing
            // until the pointers drop to one and a second goes down again.
            MotionEvent.ACTION_POINTER_UP -> startSpan = 0f
            MotionEvent.ACTION_MOVE -> if (event.pointerCount >= 2 && startSpan > 0f) {
                // Focus is the midpoint of pointers 0 and 1: (100,200) and (300,400) give
                // (200,300). Scale is the current span over the start span, so fingers moving from
                // 100 px to 150 px apart give 1.5.
                val focus = FocusPoint((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2)
                listener.onPinch(event, focus, span(event) / startSpan)
                // Rotation is the change of the angle from pointer 0 to pointer 1. atan2 yields
                // angles in (-180, 180] and the difference is not wrapped, so it can range up to
                // ±360.
                listener.onRotate(event, focus, angle(event) - startAngle)
            }
        }
        // The detector sees every event, including those used for pinch.
        val handled = detector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // onUp comes after the detector's own handling of the same event, such as
            // onSingleTapUp or onFling.
            startSpan = 0f
            listener.onUp(event)
        }
        return handled
    }

    /**
     * The pixel distance between pointers 0 and 1; callers must have at least two pointers.
     */
    private fun span(event: MotionEvent) =
        hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0))

    private fun angle(event: MotionEvent) = Math.toDegrees(
        atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)).toDouble()
    ).toFloat()

    class FocusPoint(val x: Float, val y: Float)

    /**
     * This class never calls onRageClick; TouchHandler calls it with the presses it kept.
     */
    abstract class GestureListener {
        abstract fun onDown(event: MotionEvent)
        abstract fun onUp(event: MotionEvent)
        abstract fun onShowPress(event: MotionEvent)
        abstract fun onSingleTapUp(event: MotionEvent)
        abstract fun onSingleTapConfirmed(event: MotionEvent)
        abstract fun onDoubleTap(event: MotionEvent)
        abstract fun onLongPress(event: MotionEvent)
        abstract fun onScroll(event: MotionEvent, distanceX: Float, distanceY: Float)
        abstract fun onFling(event: MotionEvent, velocityX: Float, velocityY: Float)
        abstract fun onPinch(event: MotionEvent, focus: FocusPoint, scale: Float)
        abstract fun onRotate(event: MotionEvent, focus: FocusPoint, angleInDegrees: Float)
        abstract fun onRageClick(rageEvents: MutableList<MotionEvent>)
    }
}
