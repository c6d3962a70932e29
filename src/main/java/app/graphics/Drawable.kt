/*
 * Reduces Android drawables to lists of SimplifiedDrawable. Bitmaps, vector images and drawer
 * arrows become flat ColorDrawables carrying the original bounds. Color, gradient, shape and
 * nine-patch drawables are copied through their constant state. State lists, insets and layers are
 * unwrapped recursively. Helpers render a VectorDrawable to a bitmap, apply a BitmapDrawable's
 * color filter to its pixels, and choose tint and alpha calls by API level.
 */
package app.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.NinePatchDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.view.View
import androidx.annotation.ColorInt
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import app.util.geometry.SimplifiedDrawable

fun Drawable.getSimplifiedDrawables(allowRippleDrawable: Boolean = false): List<SimplifiedDrawable> {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this is RippleDrawable) {
        // Ripples are dropped unless allowed, and a ripple with no constant state also gives an
        // empty list.
        return if (allowRippleDrawable) listOf(SimplifiedDrawable(cloneDrawable() ?: return emptyList())) else emptyList()
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this is InsetDrawable) {
        // The nested call uses the default flag, so a ripple wrapped in an inset is dropped.
        return drawable?.getSimplifiedDrawables() ?: return emptyList()
    } else if (this is StateListDrawable) {
        // Only the drawable for the current state is simplified, so the result changes with the
        // view's state.
        return current.getSimplifiedDrawables()
    } else if (this is BitmapDrawable) {
        // The bitmap collapses to one ColorDrawable of the average of its sampled opaque pixels,
        // keeping bounds and gravity; a fully transparent bitmap yields an empty list.
        return listOf(SimplifiedDrawable(ColorDrawable(getCorrectlyColoredBitmap().getAverageColor() ?: return emptyList()).apply { bounds = this@getSimplifiedDrawables.bounds }, this.gravity))
    } else if (!(this is ColorDrawable
                    || this is GradientDrawable
                    || this is ShapeDrawable
                    || this is NinePatchDrawable
                    || javaClass.simpleName.contains("MaterialShapeDrawable"))
        ) {
        if (this is DrawerArrowDrawable) {
            // The arrow is treated as one flat block of its paint color.
            return listOf(SimplifiedDrawable(ColorDrawable(paint.color).apply { bounds = this@getSimplifiedDrawables.bounds }))
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this is VectorDrawable) {
            // toBitmap draws at the intrinsic size and then gives this drawable its bounds back,
            // so the copy gets the bounds it is shown with.
            return this@getSimplifiedDrawables.toBitmap()?.getAverageColor()?.let { listOf(SimplifiedDrawable(ColorDrawable(it).apply { bounds = this@getSimplifiedDrawables.bounds })) } ?: return emptyList()
        } else if (this is LayerDrawable) {
            // Each layer is cloned, simplified and reduced to its last result; layers giving
            // nothing are skipped, and on M and above the layer's gravity is copied over.
            return (0 until numberOfLayers).mapNotNull { getDrawable(it)?.cloneDrawable()?.getSimplifiedDrawables()?.lastOrNull()?.apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) gravity = getLayerGravity(it) } }
        }
        return emptyList()
    }
    // Returns an empty list when the drawable has no constant state to copy.
    return listOf(SimplifiedDrawable(cloneDrawable() ?: return emptyList()))
}

/**
 * Creates a new [Drawable] from this one's constant state, keeping its bounds.
 */
fun Drawable.cloneDrawable(): Drawable? {
    return constantState?.newDrawable()?.also { newDrawable ->
        newDrawable.bounds = this.bounds
    }
}

fun VectorDrawable.toBitmap(): Bitmap? {
    // Bitmap.createBitmap throws when the intrinsic width or height is not positive.
    val bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val shownBounds = copyBounds()
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    bounds = shownBounds
    return bitmap
}

/**
 * Get [BitmapDrawable.bitmap] with [BitmapDrawable.colorFilter] applied. Useful when needing accurate
 * pixel color data.
 */
fun BitmapDrawable.getCorrectlyColoredBitmap(): Bitmap {
    return bitmap.run {
        // Inside run, colorFilter resolves to the drawable's filter, and below Lollipop no filter
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            colorFilter
        else
            null
    }?.let { colorFilter ->
        Paint().apply {
            this.colorFilter = colorFilter
        }.let { paint -> Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawBitmap(bitmap, 0f, 0f, paint) } }
    } ?: bitmap
}

fun Drawable.tintCompat(@ColorInt color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        setTint(color)
    } else {
        // SRC_IN keeps the drawable's alpha shape and replaces its color, close to the default
        // tint mode.
        setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}

fun Drawable.applyViewAlpha(view: View) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // Multiplies rather than sets, so alpha 200 with view alpha 0.5 gives 100, and repeated
        // calls compound.
        alpha = (alpha * view.alpha).toInt()
    }
}
