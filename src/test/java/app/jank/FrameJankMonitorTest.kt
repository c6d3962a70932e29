/*
 * Checks the frame-jank monitor. It collects frame metrics from an activity's window and from
 * extra windows handed to it, and stops counting a window once its listener is removed. It
 * averages the durations into FrameStats, and snapshotAndReset clears them. The frame helper
 * reports one frame and idles the main looper, so the frame is handled before the next assertion.
 */
package app.jank

import android.app.Activity
import android.os.Looper
import android.view.FrameMetrics
import android.view.Window
import app.api.model.CheckResponse
import app.core.context.SdkContext
import app.image.files.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder

@RunWith(RobolectricTestRunner::class)
class FrameJankMonitorTest {

    private fun newActivity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun frame(window: Window, vararg millis: Pair<Int, Long>) {
        // FrameMetrics durations are in nanoseconds, hence each millisecond value is multiplied by
        // 1_000_000.
        val metrics = FrameMetricsBuilder().apply { millis.forEach { setMetric(it.first, it.second * 1_000_000) } }.build()
        shadowOf(window).reportOnFrameMetricsAvailable(metrics)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun statsAverageTheFrameMetricsOfTrackedWindowsAndReset() {
        val activity = newActivity()
        val dialogWindow = newActivity().window
        SdkContext.init(activity)
        SettingsStore.options = CheckResponse.Options("", false, false)
        FrameJankMonitor.reset()
        FrameJankMonitor.startTracking(activity)
        // The list mixes in a String; non-window entries are expected to be passed over without
        // error.
        FrameJankMonitor.trackWindows(listOf(dialogWindow, "not a window"))

        frame(activity.window, FrameMetrics.ANIMATION_DURATION to 1, FrameMetrics.LAYOUT_MEASURE_DURATION to 4, FrameMetrics.DRAW_DURATION to 8)
        FrameJankMonitor.removeListener(activity)
        // The activity's listener was just removed, so this 50 ms frame is not counted, as the
        // frame count of 2 below confirms.
        frame(activity.window, FrameMetrics.DRAW_DURATION to 50)
        frame(dialogWindow, FrameMetrics.DRAW_DURATION to 20, FrameMetrics.COMMAND_ISSUE_DURATION to 2)

        assertNotNull(FrameJankMonitor.getStartTime(dialogWindow))
        // Counted frames: activity 1+4+8 = 13 ms and dialog 20+2 = 22 ms. So 17.5 = (13+22)/2, 14
        // = (8+20)/2 for draw, 2 = 4/2 for layout, 1 = 2/2 for command issue and 0.5 = 1/2 for
        // animation. The values 1 and 50 fit one of two frames, in percent.
        assertEquals(FrameStats(2, 1, 50f, 17.5f, 2f, 14f, 1f, 0.5f), FrameJankMonitor.snapshotAndReset())
        // After snapshotAndReset every counter and average is back to zero.
        assertEquals(FrameStats(0, 0, 0f, 0f, 0f, 0f, 0f, 0f), FrameJankMonitor.snapshot())

        // Tracking the activity again still knows the dialog's listener, so it can be removed.
        FrameJankMonitor.startTracking(activity)
        // startTracking on the activity again keeps the dialog's listener known, so removing it
        // here takes effect.
        FrameJankMonitor.removeListener(dialogWindow)
        frame(dialogWindow, FrameMetrics.DRAW_DURATION to 20)
        // The 20 ms dialog frame after removal adds nothing.
        assertEquals(0, FrameJankMonitor.snapshot().renderedFrames)
    }
}
