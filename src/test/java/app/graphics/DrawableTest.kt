/*
 * Checks extensions that reduce drawables to plain colour layers and that average a bitmap's
 * colour. The layer test flattens a three-layer drawable and checks the colours and gravity that
 * remain. The vector test checks that the reduction leaves the drawable's bounds as they were. The
 * colour test averages the whole bitmap, then a sub-rectangle, then a fully transparent bitmap.
 * Both the layer test and the colour test expect the same average from the halfRedHalfBlue helper.
 */
package app.graphics

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawableTest {

    /**
     * 10x10 bitmap with columns 0–4 red and 5–9 blue, so 50 red and 50 blue pixels, which the
     * assertions expect to average to rgb(127, 0, 127).
     */
    private fun halfRedHalfBlue() = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until 10) for (y in 0 until 10) setPixel(x, y, if (x < 5) Color.RED else Color.BLUE)
    }

    @Test
    fun layerDrawableGivesOnePlainDrawablePerLayerAndDropsRipples() {
        val layers = LayerDrawable(
            arrayOf<Drawable>(
                ColorDrawable(Color.GREEN),
                BitmapDrawable(Resources.getSystem(), halfRedHalfBlue()),
                RippleDrawable(ColorStateList.valueOf(Color.GRAY), null, null)
            )
        )
        // The gravity goes on the bitmap layer (index 1), so the check on simplified[1] shows a
        // layer's gravity is carried into the result.
        layers.setLayerGravity(1, Gravity.CENTER)

        val simplified = layers.getSimplifiedDrawables()

        // Three layers go in and two come out: the ripple is dropped, and the bitmap layer comes
        // back as a ColorDrawable of its average colour.
        assertEquals(2, simplified.size)
        assertEquals(Color.GREEN, (simplified[0].drawable as ColorDrawable).color)
        assertEquals(Color.rgb(127, 0, 127), (simplified[1].drawable as ColorDrawable).color)
        assertEquals(Gravity.CENTER, simplified[1].gravity)
    }

    @Test
    fun vectorDrawableKeepsTheBoundsItIsShownWith() {
        val vector = Resources.getSystem().getDrawable(android.R.drawable.ic_info, null)
        vector.setBounds(5, 5, 105, 55)
        // The result is discarded; the call is checked only for leaving the bounds untouched.
        vector.getSimplifiedDrawables()
        assertEquals(Rect(5, 5, 105, 55), vector.bounds)
    }

    @Test
    fun averageColorSamplesTheBitmapOrARectOfItAndSkipsTransparentPixels() {
        val bitmap = halfRedHalfBlue()
        assertEquals(Color.rgb(127, 0, 127), bitmap.getAverageColor())
        // Rect(5, 0, 10, 10) spans only columns 5–9, all blue, so the average is pure blue.
        assertEquals(Color.BLUE, bitmap.getAverageColor(Rect(5, 0, 10, 10)))
        bitmap.eraseColor(Color.TRANSPARENT)
        // After erasing, every pixel is transparent and skipped, leaving nothing to average, so
        // null comes back.
        assertEquals(null, bitmap.getAverageColor())
    }
}
