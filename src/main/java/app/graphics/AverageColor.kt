package app.graphics

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import androidx.annotation.ColorInt

/**
 * Get the average color of a [Bitmap].
 *
 * @param samplesFromRect create sample points from this [Rect].
 * @param numberOfSamplesPerAxis how many samples you want in the horizontal and vertical axis.
 * Using this parameter assume the Area to sample from is broken down into a grid where each of the
 * cells have samples in them, and the cells can have unequal size depending on the current config.
 * @param samplePadding assume sample points is this much width/height away from the [Bitmap]/[Rect]
 * for the samples
 */
@ColorInt
fun Bitmap.getAverageColor(samplesFromRect: Rect? = null, numberOfSamplesPerAxis: Int = 10, samplePadding: Int = 0): Int? {
    var r = 0
    var g = 0
    var b = 0
    var count = 0
    // numberOfSamplesPerAxis must be above zero or this divides by zero. Example: width 100,
    // padding 5, 10 samples gives (100 - 10) / 10 = 9. Spans that are too small clamp to a step of
    // 1.
    val stepX = (((if (samplesFromRect != null) samplesFromRect.width() else width) - (samplePadding * 2)) / numberOfSamplesPerAxis).coerceAtLeast(1)
    val stepY = (((if (samplesFromRect != null) samplesFromRect.height() else height) - (samplePadding * 2)) / numberOfSamplesPerAxis).coerceAtLeast(1)
    for (x in 0 until numberOfSamplesPerAxis) {
        for (y in 0 until numberOfSamplesPerAxis) {
            try {
                // Points outside the bitmap make getPixel throw. The catch below skips that point.
                val pixel = getPixel((x * stepX) + (if (samplesFromRect != null) samplesFromRect.left else 0) + samplePadding, (y * stepY) + (if (samplesFromRect != null) samplesFromRect.top else 0) + samplePadding)
                // Fully transparent pixels are skipped so they don't pull the average toward
                // black.
                if (Color.alpha(pixel) == 0) continue
                r += Color.red(pixel)
                g += Color.green(pixel)
                b += Color.blue(pixel)
                count++
            } catch (e: Exception) {
            }
        }
    }
    // Null when every sample was transparent or outside the bitmap.
    if (count == 0) return null
    return Color.rgb(r / count, g / count, b / count)
}
