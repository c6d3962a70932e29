package app.network.interception

import app.model.JsonConvertible
import org.json.JSONObject
import java.net.URL

/**
 * One HTTP request of the host app, as a request event describes it.
 */
class InterceptedRequest(
    private val url: URL,
    private val method: String,
    private val statusCode: Int,
    private val startTime: Long,
    private val duration: Long,
    private val screenName: String?
) : JsonConvertible {
    fun url() = url
    fun startTime() = startTime
    fun duration() = duration
    fun screenName() = screenName

    override fun toJson(): JSONObject = JSONObject().put("url", url.toString()).put("method", method).put("status", statusCode)
}
