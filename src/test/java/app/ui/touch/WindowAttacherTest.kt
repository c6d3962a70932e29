/*
 * Hooks an activity's window with WindowAttacher and sends real touch events through its decor
 * view. It then reads the session's recorded replay events to check that taps, double taps and a
 * rage click arrive. toSession forwards each capture callback to the session manager, which holds
 * what the assertions read. The session is started and the activity reported started before
 * attaching. press idles the main looper between events, so time-based gesture detection sees the
 * intended gaps. The second test checks that a window with no callback, and a popup, are each
 * hooked only once.
 */
package app.ui.touch

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import app.core.context.SdkContext
import app.gesture.GestureCallbacks.AttachmentCallback
import app.gesture.GestureCallbacks.GestureCallback
import app.gesture.GestureCallbacks.MultitouchCallback
import app.image.files.ReflectionUtils
import app.replay.event.ClickEvent
import app.replay.event.GestureEvent
import app.replay.event.Multitouch
import app.replay.event.RageClick
import app.session.manager.view.locationOnScreen
import app.ui.touch.popup.PopupTouchInterceptor
import app.ui.touch.window.WindowAttacher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWindow
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WindowAttacherTest {

    /**
     * Built when the test class is constructed; the button below uses it as its context.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Plays the SDK's user: hands what touch capture finds to the session. */
    private val toSession = object : MultitouchCallback, GestureCallback, AttachmentCallback {
        override fun onMultitouchEvent(type: String, multitouch: Multitouch) = SdkContext.getSessionManager().trackMultitouch(multitouch)
        override fun onGestureEvent(event: GestureEvent) = SdkContext.getSessionManager().trackGesture(event)
        override fun onClickEvent(event: ClickEvent?) = SdkContext.getSessionManager().trackClickSelector(event!!)
        override fun onRageClick(rageClick: RageClick) = SdkContext.getSessionManager().trackRageClick(rageClick)
        override fun onAttach(window: Window) {}
        override fun onDetach(window: Window) {}
    }

    /**
     * Only the first test puts it in a 200x200 slot of the content view.
     */
    private val button = Button(activity)

    /**
     * Sends DOWN then UP at one point, both with the same down time. 50 ms of looper time passes
     * between them and thenMs after the UP, so the gap before the next press decides whether
     * presses join into a double tap.
     */
    private fun press(thenMs: Long) {
        val down = SystemClock.uptimeMillis()
        // Offsetting the button's screen location by (10, 10) puts the touch inside the button
        // rather than on its corner.
        val at = button.locationOnScreen().apply { offset(10, 10) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(
                MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x.toFloat(), at.y.toFloat(), 0)
            )
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (action == MotionEvent.ACTION_DOWN) 50 else thenMs))
        }
    }

    @Test
    fun tapsADoubleTapAndARageClickReachTheSession() {
        activity.setContentView(FrameLayout(activity).apply { addView(button, 200, 200) })
        SdkContext.init(activity)
        SdkContext.getSessionManager().startSession()
        SdkContext.getSessionManager().onActivityStarted(activity)
        // Attaching the same window a second time returns 1 instead of 0.
        assertEquals(0, WindowAttacher(activity.window, activity.window.decorView).attach(toSession, toSession, toSession))
        assertEquals(1, WindowAttacher(activity.window, activity.window.decorView).attach(toSession, toSession, toSession))

        press(thenMs = 600) // a tap
        press(thenMs = 100) // a double tap
        press(thenMs = 600)
        // Trace of the six presses: press 1 is a tap. Presses 2–3 are a double tap. Presses 4–5
        // are a double tap, press 6 is a tap, and 4–6 together are a rage click.
        repeat(3) { press(thenMs = 100) } // a rage click (the first two also a double tap, the last a tap)
        // The final 600 ms lets any pending delayed detection finish before the events are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

        // replayEvents is read by reflection from the current session.
        val events = ReflectionUtils.readField("replayEvents", SdkContext.getSessionManager().currentSession) as List<*>
        val clicks = events.filterIsInstance<ClickEvent>()
        // The two clicks are presses 1 and 6; presses inside double taps add no click.
        assertEquals(listOf("Button", "Button"), clicks.map { it.viewName })
        assertEquals(listOf("double_tap", "double_tap"), events.filterIsInstance<GestureEvent>().map { it.type })
        assertEquals(listOf("Activity"), events.filterIsInstance<RageClick>().map { it.activityName })
    }

    @Test
    fun aWindowWithNoCallbackAndAPopupWithNoInterceptorAreHookedOnce() {
        // A window made by ShadowWindow.create has no callback, and no decor view is passed in.
        val window = ShadowWindow.create(activity)
        assertEquals(0, WindowAttacher(window, null).attach(toSession, toSession, toSession))
        assertEquals(1, WindowAttacher(window, null).attach(toSession, toSession, toSession))
        val popup = PopupWindow(activity)
        // A PopupWindow with no interceptor yet; the second attach again returns 1.
        assertEquals(0, PopupTouchInterceptor(popup, null).attach(toSession, toSession, toSession))
        assertEquals(1, PopupTouchInterceptor(popup, null).attach(toSession, toSession, toSession))
    }
}
