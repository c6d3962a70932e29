package app.util.geometry

import android.graphics.drawable.Drawable
import android.view.Gravity

/**
 * A drawable reduced to a plain one, with the gravity it is placed by within its bounds.
 */
class SimplifiedDrawable(val drawable: Drawable, var gravity: Int = Gravity.FILL)
