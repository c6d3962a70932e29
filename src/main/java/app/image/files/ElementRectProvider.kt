/*
 * Finds the screen rectangles of web page elements that must be masked, by running a script inside
 * a WebView and converting the element boxes it returns. findHiddenRects posts a ScanRunnable to
 * the web view's thread and waits on a one-count latch. The runnable evaluates the script, parses
 * each returned box through BoundingClientRect, scales and offsets it to screen coordinates,
 * stores the list in a shared AtomicReference and releases the latch. Each exit path of the
 * runnable counts the latch down, so the caller gets either the converted list or an empty one.
 */
package app.image.files

import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.webkit.WebView
import app.session.manager.view.locationOnScreen
import app.graphics.scale
import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import org.json.JSONArray
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

object ElementRectProvider {
    private val tag: String = javaClass.simpleName
    /**
     * The display density, e.g. 2.0, which turns the page's CSS pixels into screen pixels.
     */
    private val density by lazy { Resources.getSystem().displayMetrics.density }

    private class ScanRunnable(
            private val webView: WebView,
            private val latch: CountDownLatch,
            private val rects: AtomicReference<List<Rect>>
    ) : Runnable {
        override fun run() {
            // evaluateJavascript exists only from KitKat, and with scripts disabled no result
            // would come, so the latch is released at once and the waiting caller gets the empty
            // default list.
            val needToStop = !webView.settings.javaScriptEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
            if (needToStop) {
                latch.countDown()
                return
            }
            // This is read before the asynchronous callback runs, so every box is offset by where
            // the view was when the scan began.
            val screenLocation = webView.locationOnScreen()
            try {
                // The script collects boxes for elements marked smartlook-hide and for input
                // fields other than buttons, submit controls or ones marked smartlook-show, each
                // as [left, top, width, height] in CSS pixels.
                webView.evaluateJavascript("var rectanglesToOverlay = [];\n" +
                        "var elementsToHide = document.querySelectorAll('.smartlook-hide,input:not([type=\"button\"]):not([type=\"submit\"]):not(.smartlook-show)');\n" +
                        "try { [].forEach.call(elementsToHide, function (elem, index) {\n" +
                        "    var rect = elem.getBoundingClientRect();\n" +
                        "    rectanglesToOverlay.push([rect.left, rect.top, rect.width, rect.height]);\n" +
                        "}) } catch (e) { console.log(e) };\n" +
                        "rectanglesToOverlay;") { value ->
                    if (value != null) {
                        // The result arrives as a JSON-encoded string, so the quotes are stripped before parsing
                        val json = JSONArray(value.replace("\\\"", "").replace("\"", ""))
                        val rectangles = mutableListOf<BoundingClientRect>()
                        try {
                            val elements = (0 until json.length()).map { json.getJSONArray(it) }
                            for (elementJson in elements) {
                                rectangles.add(BoundingClientRect.fromJsonArray(elementJson))
                            }
                        } catch (e: Exception) {
                            // Boxes parsed before a failure are kept, so a malformed entry cuts
                            // the list short rather than discarding all of it.
                            AspectLogger.logError(LogAspect.PRIVATE, tag, e)
                        }

                        rects.set(rectangles.map { it.toRect() }.map { rect ->
                            rect.apply {
                                scale(density)
                                offset(screenLocation.x, screenLocation.y)
                            }
                        })
                    }
                    // A null result leaves the reference at its empty default.
                    latch.countDown()
                }
            } catch (e: Exception) {
                AspectLogger.logError(LogAspect.PRIVATE, tag, e)
                latch.countDown()
            }
        }
    }

    // Blocks the calling thread until the scan posted to the web view has finished
    fun findHiddenRects(webView: WebView): List<Rect> {
        // Written in the callback on the view's thread and read here after the latch opens.
        val rects = AtomicReference<List<Rect>>(emptyList())
        val latch = CountDownLatch(1)

        webView.post(ScanRunnable(webView, latch, rects))

        latch.await()
        return rects.get()
    }

    data class BoundingClientRect(
            val x: Double,
            val y: Double,
            val width: Double,
            val height: Double,
            val left: Double,
            val top: Double,
            val right: Double,
            val bottom: Double
    ) {
        fun toRect(): Rect {
            return Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
        }

        companion object {
            /**
             * Example: [10.0, 20.0, 30.5, 40.0] gives right 40.5 and bottom 60.0, and toRect
             * truncates this to Rect(10, 20, 40, 60).
             */
            fun fromJsonArray(jsonArray: JSONArray): BoundingClientRect {
                val x = jsonArray.getDouble(0)
                val y = jsonArray.getDouble(1)
                val width = jsonArray.getDouble(2)
                val height = jsonArray.getDouble(3)

                return BoundingClientRect(
                        x = x,
                        y = y,
                        left = x,
                        top = y,
                        width = width,
                        height = height,
                        right = x + width,
                        bottom = y + height
                )
            }
        }
    }
}
