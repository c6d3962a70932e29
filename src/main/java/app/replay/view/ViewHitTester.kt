package app.replay.view

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.replay.event.ViewBounds
import app.session.manager.view.locationOnScreen

object ViewHitTester {
    @JvmStatic
    fun fromActivity(activity: Activity): String = activity.javaClass.simpleName

    @JvmStatic
    fun fromFragment(fragment: Fragment): String = fragment.javaClass.simpleName

    /**
     * The topmost visible view under a point given in the root view's coordinates.
     */
    fun hitTest(rootView: View?, x: Int, y: Int): View? {
        val origin = rootView?.locationOnScreen() ?: return null
        return findView(rootView, origin.x + x, origin.y + y) { true }
    }

    /**
     * The topmost visible clickable view under a point given in screen coordinates.
     */
    fun findClickedView(rootView: View, clickX: Int, clickY: Int): View? =
        findView(rootView, clickX, clickY) { it.isClickable }

    private fun findView(view: View, x: Int, y: Int, accept: (View) -> Boolean): View? {
        val bounds = absoluteBounds(view)
        if (view.visibility != View.VISIBLE
            || x !in bounds.x until bounds.x + bounds.width
            || y !in bounds.y until bounds.y + bounds.height
        ) return null
        if (view is ViewGroup) {
            for (i in view.childCount - 1 downTo 0) {
                findView(view.getChildAt(i), x, y, accept)?.let { return it }
            }
        }
        return view.takeIf(accept)
    }

    fun boundsOf(view: View) = ViewBounds(view.left, view.top, view.width, view.height)

    fun absoluteBounds(view: View) = view.locationOnScreen().let { ViewBounds(it.x, it.y, view.width, view.height) }

    /**
     * The view's id name, or its class name when it has no id from resources.
     */
    fun viewIdentifier(view: View): String = try {
        view.resources.getResourceEntryName(view.id)
    } catch (e: Exception) {
        view.javaClass.simpleName
    }
}
