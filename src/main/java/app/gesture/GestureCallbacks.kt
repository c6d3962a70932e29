package app.gesture

import android.view.Window
import app.replay.event.ClickEvent
import app.replay.event.GestureEvent
import app.replay.event.Multitouch
import app.replay.event.RageClick

/**
 * Hooks touch capture into a window or popup. attach returns 0 when newly hooked, 1 when already
 * hooked and 2 when hooking failed.
 */
abstract class GestureCallbacks {

    abstract fun attach(
        multitouchCallback: MultitouchCallback,
        gestureCallback: GestureCallback,
        attachmentCallback: AttachmentCallback
    ): Int

    interface MultitouchCallback {
        fun onMultitouchEvent(type: String, multitouch: Multitouch)
    }

    interface GestureCallback {
        fun onGestureEvent(event: GestureEvent)

        fun onClickEvent(event: ClickEvent?)

        fun onRageClick(rageClick: RageClick)
    }

    interface AttachmentCallback {
        fun onAttach(window: Window)

        fun onDetach(window: Window)
    }
}
