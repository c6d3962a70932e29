/*
 * Writes to Android's log with the aspect in brackets before the message, as "[aspect] message"
 * under the tag: log at debug, internal at info, error at error level.
 */
package app.image.files

import android.util.Log
import com.smartlook.sdk.smartlook.util.annotations.LogAspect

object Logger {
    @JvmStatic
    fun log(aspect: LogAspect, tag: String, message: String) {
        Log.d(tag, "[$aspect] $message")
    }

    @JvmStatic
    fun internal(aspect: LogAspect, tag: String, message: String) {
        Log.i(tag, "[$aspect] $message")
    }

    @JvmStatic
    fun error(aspect: LogAspect, tag: String, message: String) {
        Log.e(tag, "[$aspect] $message")
    }
}
