package app.gesture

import android.view.MotionEvent
import app.gesture.TouchGestureDetector.GestureListener
import kotlin.math.hypot

/**
 * Feeds touches to the gesture detector and reports a rage click: RAGE_CLICK_COUNT presses, each
 * within RAGE_CLICK_INTERVAL_MS of the one before and RAGE_CLICK_RADIUS pixels of the first.
 */
class TouchHandler(private val listener: GestureListener) {

    private var detector: TouchGestureDetector? = TouchGestureDetector(listener)
    private val presses = mutableListOf<MotionEvent>()

    fun onTouchEvent(event: MotionEvent): Boolean {
        val detector = detector ?: return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN) trackPress(event)
        return detector.onTouchEvent(event)
    }

    private fun trackPress(event: MotionEvent) {
        val first = presses.firstOrNull()
        if (first != null && (event.eventTime - presses.last().eventTime > RAGE_CLICK_INTERVAL_MS
                    || hypot(event.rawX - first.rawX, event.rawY - first.rawY) > RAGE_CLICK_RADIUS)
        ) {
            presses.clear()
        }
        // The dispatched event is recycled after dispatch, so a copy is kept.
        presses.add(MotionEvent.obtain(event))
        if (presses.size >= RAGE_CLICK_COUNT) {
            listener.onRageClick(presses.toMutableList())
            presses.clear()
        }
    }

    fun release() {
        detector = null
        presses.clear()
    }

    companion object {
        private const val RAGE_CLICK_COUNT = 3
        private const val RAGE_CLICK_INTERVAL_MS = 500L
        private const val RAGE_CLICK_RADIUS = 100f
    }
}
