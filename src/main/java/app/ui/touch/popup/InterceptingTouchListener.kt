/*
 * Wraps a view's touch listener so that each touch event first goes to a gesture-tracking
 * TouchHandler and then to the wrapped listener, whose result is returned.
 */
package app.ui.touch.popup

import android.view.MotionEvent
import android.view.View
import app.gesture.GestureCallbacks.GestureCallback
import app.gesture.GestureCallbacks.MultitouchCallback
import app.gesture.TouchGestureListener
import app.gesture.TouchHandler
import java.lang.ref.WeakReference

class InterceptingTouchListener(
    private val delegate: View.OnTouchListener?,
    multitouchCallback: MultitouchCallback,
    gestureCallback: GestureCallback,
    weakRootView: WeakReference<View>?
) : View.OnTouchListener {

    private val touchHandler: TouchHandler = TouchHandler(
        TouchGestureListener(weakRootView,multitouchCallback, gestureCallback)
    )

    /**
     * With no wrapped listener this returns false, so the event is not reported as consumed; the
     * handler sees every event whatever the delegate returns.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        touchHandler.onTouchEvent(event)
        return delegate?.onTouch(v, event) ?: false
    }
}
