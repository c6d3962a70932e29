/*
 * Adds gesture tracking to a PopupWindow by replacing its touch interceptor with an
 * InterceptingTouchListener that wraps the interceptor set before it. PopupWindow's current
 * interceptor is read from a private field through reflection. attach reports the outcome: 0 when
 * it installed a wrapper, 1 when the interceptor already is such a wrapper, and 2 when the field
 * could not be read.
 */
package app.ui.touch.popup

import android.view.View
import android.widget.PopupWindow
import app.gesture.GestureCallbacks
import app.gesture.GestureCallbacks.AttachmentCallback
import app.gesture.GestureCallbacks.GestureCallback
import app.gesture.GestureCallbacks.MultitouchCallback
import app.image.files.ReflectionUtils
import java.lang.ref.WeakReference

class PopupTouchInterceptor(private val popupWindow: PopupWindow, private val rootView: View?) : GestureCallbacks() {
    override fun attach(
        multitouchCallback: MultitouchCallback,
        gestureCallback: GestureCallback,
        attachmentCallback: AttachmentCallback
    ): Int {
        // If reading the private field fails, 2 is returned and nothing is installed.
        val listener = try {
            touchInterceptor
        } catch (e: Exception) {
            return 2
        }
        // The type check stops repeated attach calls from nesting one wrapper inside another,
        // which would feed each event to more than one TouchHandler.
        if (listener !is InterceptingTouchListener) {
            this.installInterceptor(
                InterceptingTouchListener(
                    listener,
                    multitouchCallback,
                    gestureCallback,
                    rootView?.let { WeakReference<View>(it) }
                )
            )
            return 0
        }
        return 1
    }

    private fun installInterceptor(touchInterceptor: View.OnTouchListener) {
        popupWindow.setTouchInterceptor(touchInterceptor)
    }

    // PopupWindow has no public getter for its interceptor, so the private field is read via reflection
    private val touchInterceptor: View.OnTouchListener?
        get() = (ReflectionUtils.readField("mTouchInterceptor", popupWindow) as View.OnTouchListener?)
}
