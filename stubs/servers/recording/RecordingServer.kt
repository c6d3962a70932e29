// Replacement for the recording SDK's server, on 127.0.0.1: check, init, identify and update
// (rec/...), the multipart recording upload and the events batch, answered in the shapes the
// SDK's models read. Setting keys it is given are allowed; any other key's check is refused.
// Everything it receives is kept in `received`.
package servers.recording

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class RecordingServer(private val keys: Set<String>, port: Int = 0) {

    class Received(val path: String, val query: Map<String, String>, val body: String, val parts: Map<String, String>)

    val received = mutableListOf<Received>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val visitors = ConcurrentHashMap<String, String>() // vid -> setting key
    private val sessions = ConcurrentHashMap<String, String>() // sid -> vid
    private val records = ConcurrentHashMap<String, String>() // rid -> sid

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    fun start() = apply {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    /**
     * Waits until `count` requests to the path have come, and returns those that came.
     */
    fun await(path: String, count: Int = 1, timeoutMs: Long = 10_000): List<Received> = synchronized(received) {
        val end = System.currentTimeMillis() + timeoutMs
        while (received.count { it.path == path } < count && System.currentTimeMillis() < end) {
            (received as Object).wait(100)
        }
        received.filter { it.path == path }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val bytes = exchange.requestBody.readBytes()
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        val parts = if (boundary.isEmpty()) emptyMap() else multipart(String(bytes, Charsets.ISO_8859_1), boundary)
        val body = if (boundary.isEmpty()) String(bytes) else ""
        val answer = when (path) {
            "rec/check/mobile/" -> check(JSONObject(body))
            "rec/init/mobile/" -> init(JSONObject(body), query["sid"].orEmpty())
            "rec/identify/" -> ok(visitors.containsKey(JSONObject(body).optString("vid")))
            "rec/update/" -> ok(sessions.containsKey(JSONObject(body).optString("sid")))
            "rec/record/mobile/" -> ok(records.containsKey(query["rid"]) && visitors.containsKey(query["vid"]) &&
                parts.keys.containsAll(listOf("video_data", "event_data", "record_data")))
            "rec/events/mobile/" -> ok(records[query["rid"]] == query["sid"] && visitors.containsKey(query["vid"]) &&
                JSONArray(body).length() > 0)
            else -> null
        }
        synchronized(received) {
            received.add(Received(path, query, body, parts))
            (received as Object).notifyAll()
        }
        val text = (answer ?: JSONObject().put("ok", false)).toString().toByteArray()
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, text.size.toLong())
        exchange.responseBody.write(text)
    }

    private fun ok(ok: Boolean) = JSONObject().put("ok", ok)

    /**
     * A known key gets its visitor id (a new one for a new visitor) and recording; any other key
     * is refused, with no visitor id.
     */
    private fun check(request: JSONObject): JSONObject {
        val key = request.optString("key")
        if (key !in keys) return JSONObject().put("ok", true).put("recordingAllowed", false).put("analyticsAllowed", false)
        val vid = request.optString("vid").takeIf { visitors[it] == key } ?: UUID.randomUUID().toString()
        visitors[vid] = key
        val host = JSONObject().put("writerHost", url)
        return JSONObject().put("ok", true).put("vid", vid).put("recordingAllowed", true).put("analyticsAllowed", true)
            .put("visitorUrl", url + "visitor/" + vid).put("recording", host).put("analytics", host)
            .put("options", JSONObject().put("storeGroup", key).put("mobileData", true).put("canSwitchRenderingMode", true))
    }

    /**
     * A new record in the session asked for by sid, or in a new session; refused for an unknown
     * visitor.
     */
    private fun init(request: JSONObject, lookupSid: String): JSONObject {
        val vid = request.optString("vid")
        if (!visitors.containsKey(vid)) return ok(false)
        val sid = lookupSid.takeIf { sessions[it] == vid } ?: UUID.randomUUID().toString()
        val rid = UUID.randomUUID().toString()
        sessions[sid] = vid
        records[rid] = sid
        return JSONObject().put("ok", true).put("rid", rid).put("sid", sid).put("playUrl", url + "play/" + sid)
    }

    /**
     * Each part's content by its name; file contents are kept as ISO-8859-1 text.
     */
    private fun multipart(body: String, boundary: String) = body.split("--$boundary").drop(1).dropLast(1).associate { part ->
        val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))!!.groupValues[1]
        name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
    }

    companion object {
        /**
         * Runs the server: `RecordingServer <port> <setting key>...`.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = RecordingServer(args.drop(1).toSet(), args.firstOrNull()?.toInt() ?: 8086).start()
            println("recording server at ${server.url}")
        }
    }
}
