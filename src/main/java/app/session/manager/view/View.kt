/*
 * Extension giving a view's top-left corner in screen pixels as a Point.
 */
package app.session.manager.view

import android.graphics.Point
import android.view.View

fun View.locationOnScreen(): Point = IntArray(2).let {
    getLocationOnScreen(it)
    Point(it[0], it[1])
}
