/*
 * Collects per-frame rendering timings from windows on API 24 and later and sums them into one set
 * of counters shared by every tracked window. startTracking creates the two weak maps and attaches
 * a listener to the activity window. trackWindows attaches listeners to more windows, and the
 * removeListener overloads detach them. Each delivered frame adds to the totals and refreshes that
 * window's stored timestamp. snapshotAndReset turns the totals into averages and starts a new
 * period. Callbacks arrive on the main looper for windows added by trackWindows and on the calling
 * thread's looper for startTracking.
 */
package app.jank

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.FrameMetrics
import android.view.Window
import app.Settings
import app.image.files.Features
import java.util.WeakHashMap

object FrameJankMonitor {

    /**
     * Weak keys let a discarded window drop out without an explicit remove. Both maps stay null
     * until startTracking runs, and the ?. calls on them do nothing before that.
     */
    private var listeners: WeakHashMap<Window, Window.OnFrameMetricsAvailableListener>? = null
    private var frameStartTimes: WeakHashMap<Window, Long>? = null

    private var frameCount = 0

    /**
     * These totals are in milliseconds and are summed across all windows, not kept per window.
     */
    private var jankyFrameCount = 0
    private var totalDuration = 0f
    private var totalLayoutMeasure = 0f
    private var totalDraw = 0f
    private var totalGpu = 0f
    private var totalAnimation = 0f

    fun trackWindows(windows: List<Any>) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return

        // Snapshot-safe copy
        val windowsSnapshot = windows
            .filterIsInstance<Window>()

        // Only attach where not already present
        windowsSnapshot.filterNot { listeners?.get(it) != null }
            .forEach { addListener(it) }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun addListener(window: Window) {
        val listener = getListener()

        // The timestamp is stored before attaching, so getStartTime has a value even before the
        // first frame arrives.
        recordStartTime(window)

        @Suppress("TooGenericExceptionCaught")
        try {
            window.addOnFrameMetricsAvailableListener(listener, Handler(Looper.getMainLooper()))
            listeners?.put(window, listener)
        } catch (_: Exception) {
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun removeListener(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
            || !Features.isEnabled(Settings.makeSettingsStore())
        ) {
            return
        }

        // Both map entries are dropped below even when detaching throws.
        listeners?.get(activity.window)?.let { listener ->
            try {
                activity.window.removeOnFrameMetricsAvailableListener(listener)
            } catch (_: Exception) {
            }
        }

        listeners?.remove(activity.window)
        frameStartTimes?.remove(activity.window)
    }

    @Suppress("TooGenericExceptionCaught")
    fun removeListener(window: Window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return

        listeners?.remove(window)?.let { listener ->
            try {
                window.removeOnFrameMetricsAvailableListener(listener)
            } catch (_: Exception) {
            }
        }
    }

    private fun recordStartTime(window: Window) {
        frameStartTimes?.put(window, System.currentTimeMillis())
    }

    fun getStartTime(window: Window?): Long? {
        if (window == null) return null
        return frameStartTimes?.get(window)
    }

    @Suppress("TooGenericExceptionCaught")
    fun startTracking(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
            || !Features.isEnabled(Settings.makeSettingsStore())
        ) {
            return
        }

        // The maps are made once and kept, as are the frame counters, so windows attached earlier
        // are not attached twice.
        listeners = listeners ?: WeakHashMap()
        frameStartTimes = frameStartTimes ?: WeakHashMap()

        val listener = getListener()

        recordStartTime(activity.window)

        @Suppress("TooGenericExceptionCaught")
        try {
            // Handler() binds to the calling thread's looper, so this needs a thread with a
            // looper, and this window's frames are delivered there.
            activity.window.addOnFrameMetricsAvailableListener(listener, Handler())
            listeners?.put(activity.window, listener)
        } catch (_: Exception) {
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun getListener() =
        Window.OnFrameMetricsAvailableListener { window, frameMetrics, _ ->
            accumulate(FrameMetrics(frameMetrics))
            // After each frame the stored time becomes the time of that callback, so getStartTime
            // reports the latest frame delivery rather than the attach time.
            recordStartTime(window)
        }

    /**
     * Only the counters are cleared; attached listeners and both maps stay in place.
     */
    fun reset() {
        frameCount = 0
        jankyFrameCount = 0
        totalDuration = 0f
        totalLayoutMeasure = 0f
        totalDraw = 0f
        totalGpu = 0f
        totalAnimation = 0f
    }

    fun snapshot(): FrameStats {
        // Dividing by at least 1 makes a period with no frames report zeros instead of NaN.
        // Example: 6 janky frames out of 240 give 2.5 percent.
        val frames = frameCount.toFloat().coerceAtLeast(1f)
        return FrameStats(
            renderedFrames = frameCount,
            jankyFrames = jankyFrameCount,
            jankyFramePercentage = 100f * (jankyFrameCount / frames),
            avgRenderDuration = totalDuration / frames,
            avgLayoutMeasureDuration = totalLayoutMeasure / frames,
            avgDrawDuration = totalDraw / frames,
            avgGpuCommandsDuration = totalGpu / frames,
            avgAnimationDuration = totalAnimation / frames
        )
    }

    /**
     * Lets Java callers use FrameJankMonitor.snapshotAndReset() directly; the snapshot is taken
     * before the counters are cleared.
     */
    @JvmStatic
    fun snapshotAndReset(): FrameStats {
        val stats = snapshot()
        reset()
        return stats
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun accumulate(frameMetrics: FrameMetrics) {
        frameCount++
        val duration = metricMillis(frameMetrics, FrameMetrics.TOTAL_DURATION)
        // Only frames above 17 ms count as janky; exactly 17.0 ms does not.
        if (duration > 17) jankyFrameCount++

        totalDuration += duration
        totalLayoutMeasure += metricMillis(frameMetrics, FrameMetrics.LAYOUT_MEASURE_DURATION)
        totalDraw += metricMillis(frameMetrics, FrameMetrics.DRAW_DURATION)
        totalGpu += metricMillis(frameMetrics, FrameMetrics.COMMAND_ISSUE_DURATION)
        totalAnimation += metricMillis(frameMetrics, FrameMetrics.ANIMATION_DURATION)
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun metricMillis(frameMetrics: FrameMetrics, metric: Int): Float {
        // getMetric returns nanoseconds, so 20,000,000 becomes 20.0 ms (janky) and 16,500,000
        // becomes 16.5 ms.
        return (frameMetrics.getMetric(metric) * 1.0e-6).toFloat()
    }
}
