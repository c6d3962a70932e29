package app.image.files

import android.content.Context
import app.core.context.SdkContext

/**
 * The visitor id the server gave each session, by session name.
 */
class VisitorUtils {
    private val prefs get() = SdkContext.context.getSharedPreferences("sdk_visitors", Context.MODE_PRIVATE)

    fun getVisitorId(sessionName: String): String? = prefs.getString(sessionName, null)

    fun storeVisitorId(vid: String, sessionName: String) = prefs.edit().putString(sessionName, vid).apply()

    fun removeVisitorId(sessionName: String) = prefs.edit().remove(sessionName).apply()
}
