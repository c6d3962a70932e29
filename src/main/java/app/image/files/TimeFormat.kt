package app.image.files

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeFormat {
    /**
     * A wall-clock time in milliseconds as UTC ISO 8601, e.g. 2020-01-01T00:00:01.500Z.
     */
    fun format(timeMs: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(timeMs))
}
