/*
 * The system display's scale factor: 2.0 means two pixels per dp.
 */
package app.image.files.display

import android.content.res.Resources

object ScreenUtils {
    fun density(): Float = Resources.getSystem().displayMetrics.density
}
