/*
 * Writes through Logger: an exception as its toString at error level, or a list joined by ", "
 * into format's one %s, so "ids: %s" with [1, 2] gives "ids: 1, 2".
 */
package app.image.files

import com.smartlook.sdk.smartlook.util.annotations.LogAspect

object AspectLogger {
    fun logError(aspect: LogAspect, tag: String, e: Exception) {
        Logger.error(aspect, tag, e.toString())
    }

    fun logList(aspect: LogAspect, tag: String, list: List<Any>, format: String) {
        Logger.log(aspect, tag, String.format(format, list.joinToString()))
    }
}
