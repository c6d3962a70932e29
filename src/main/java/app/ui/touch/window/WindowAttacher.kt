/*
 * Adds gesture tracking to a Window by swapping its Window.Callback for a WindowTouchCallback that
 * forwards to the previous callback. attach returns 0 when it installed the wrapper and 1 when the
 * callback already is one, so a second call leaves a single wrapper.
 */
package app.ui.touch.window

import android.view.View
import android.view.Window
import app.gesture.GestureCallbacks
import app.gesture.GestureCallbacks.AttachmentCallback
import app.gesture.GestureCallbacks.GestureCallback
import app.gesture.GestureCallbacks.MultitouchCallback
import java.lang.ref.WeakReference

class WindowAttacher(private val window: Window, private val rootView: View?) : GestureCallbacks() {
    override fun attach(
        multitouchCallback: MultitouchCallback,
        gestureCallback: GestureCallback,
        attachmentCallback: AttachmentCallback
    ): Int {
        // This may be null; the wrapper then forwards nothing and returns the defaults of
        // WindowCallbackDelegate.
        val previousCallback = window.callback
        if (previousCallback !is WindowTouchCallback) {
            window.callback = WindowTouchCallback(
                previousCallback,
                multitouchCallback,
                gestureCallback,
                attachmentCallback,
                WeakReference<Window>(window),
                rootView?.let { WeakReference<View>(it) }
            )
            return 0
        }
        return 1
    }
}
