package app.graphics

import android.graphics.Rect
import android.graphics.RectF

fun Rect.scale(scale: Float) {
    // Each edge truncates toward zero. Example: left 3 at scale 0.5 becomes 1.
    left = (left * scale).toInt()
    top = (top * scale).toInt()
    right = (right * scale).toInt()
    bottom = (bottom * scale).toInt()
}

fun Rect.intersectWith(with: Rect?): Rect? {
    // The receiver is copied, so it is never modified. A null argument means no clipping. Null is
    // returned when there is no overlap.
    return Rect(this).let {
        if (with == null) it else if (it.intersect(with)) it else return null
    }
}

fun Rect.toRectF(): RectF {
    return RectF(this)
}

/**
 * Subtract the right and bottom if [padding] like normal padding in layout files. Note that the left
 * and top are added.
 */
fun Rect.addPadding(padding: Rect) {
    // Example: 0,0,100,100 with 10 on every side becomes 10,10,90,90.
    left += padding.left
    top += padding.top
    right -= padding.right
    bottom -= padding.bottom
}

/**
 * Subtract the right and bottom if [padding] like normal padding in layout files. Note that the left
 * and top are added.
 */
fun Rect.addPadding(paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) {
    left += paddingLeft
    top += paddingTop
    right -= paddingRight
    bottom -= paddingBottom
}
