package app.replay.view

import android.app.Activity
import androidx.fragment.app.Fragment

object ViewHitTester {
    @JvmStatic
    fun fromActivity(activity: Activity): String = activity.javaClass.simpleName

    @JvmStatic
    fun fromFragment(fragment: Fragment): String = fragment.javaClass.simpleName
}
