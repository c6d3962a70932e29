/*
 * Checks that the hidden-element scan of a WebView turns the page script's JSON answer into screen
 * rectangles. Entries that are not numbers are dropped, page pixels are scaled by display density,
 * and each rect is offset by the WebView's position on screen.
 */
package app.image.files

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.webkit.WebView
import app.session.manager.view.locationOnScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class ElementRectProviderTest {

    @Test
    fun hiddenRectsComeFromTheScriptResultAtTheWebViewsScreenPosition() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity).apply { settings.javaScriptEnabled = true }
        activity.setContentView(webView)
        var rects: List<Rect>? = null
        // findHiddenRects blocks until the script answers, so it runs on a worker thread while
        // this thread drives the main looper.
        val scan = thread { rects = ElementRectProvider.findHiddenRects(webView) }

        // The scan runs on the main thread and waits for the page's answer.
        while (shadowOf(webView).lastEvaluatedJavascriptCallback == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The numeric entry, with a fractional value, is expected to become one rect; the ["bad"]
        // entry is expected to yield none.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("[[10,20,30,40.5],[\"bad\"]]")
        scan.join()

        // At density 2 each CSS pixel of the page covers two screen pixels.
        val origin = webView.locationOnScreen()
        // A single rect shows the malformed entry is skipped rather than failing the whole scan.
        assertEquals(listOf(Rect(20, 40, 80, 120).apply { offset(origin.x, origin.y) }), rects)
    }
}
