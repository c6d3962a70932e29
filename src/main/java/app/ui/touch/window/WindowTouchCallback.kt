/*
 * A window callback that feeds every touch event to a gesture TouchHandler before normal dispatch
 * and reports the window's attach and detach to an AttachmentCallback. WindowAttacher builds it,
 * and every other call is forwarded through WindowCallbackDelegate.
 */
package app.ui.touch.window

import android.view.MotionEvent
import android.view.View
import android.view.Window
import app.gesture.GestureCallbacks.AttachmentCallback
import app.gesture.GestureCallbacks.GestureCallback
import app.gesture.GestureCallbacks.MultitouchCallback
import app.gesture.TouchGestureListener
import app.gesture.TouchHandler
import java.lang.ref.WeakReference

class WindowTouchCallback(
    callback: Window.Callback?,
    multitouchCallback: MultitouchCallback,
    gestureCallback: GestureCallback,
    private val attachmentCallback: AttachmentCallback,
    private val weakWindow: WeakReference<Window>,
    weakRootView: WeakReference<View>?
) : WindowCallbackDelegate(callback), Window.Callback {

    private val touchHandler: TouchHandler = TouchHandler(
        TouchGestureListener(weakRootView, multitouchCallback, gestureCallback)
    )

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The handler's return value is ignored, so gesture tracking never keeps the event from
        // the wrapped callback.
        touchHandler.onTouchEvent(event)
        return super.dispatchTouchEvent(event)
    }

    override fun onAttachedToWindow() {
        // If the window has already been collected, the attachment callback is skipped, but the
        // wrapped callback is still notified.
        weakWindow.get()?.also { attachmentCallback.onAttach(it) }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // The handler is released first, so it is finished before onDetach and the wrapped
        // callback run.
        touchHandler.release()
        weakWindow.get()?.also { attachmentCallback.onDetach(it) }
        super.onDetachedFromWindow()
    }
}
