/*
 * Posts requests over HttpURLConnection. send queues the work on a pool from ThreadPools. execute
 * then builds the URL with an encoded query, sets the headers and writes either a JSON string or a
 * multipart body. It returns the status code and body text. Exceptions from any of these steps
 * reach the listener's onFailure instead.
 */
package app.net

import app.net.request.HttpResponse
import app.net.request.body.MultiPartBody
import app.net.request.body.RequestBase
import app.net.request.body.StringBody
import app.sdk.recorder.core.api.Server
import app.util.concurrent.ThreadPools
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Sends requests on its own threads and reports to the listener there. A url suffix is resolved
 * against the server host.
 */
class HttpClient {

    interface ResponseListener {
        fun onResponse(response: HttpResponse)
        fun onFailure(exception: Exception)
    }

    /**
     * Created once per client, and every send of this client goes through it.
     */
    private val executor = ThreadPools.createFixedPool(2, "http")

    fun send(request: RequestBase, listener: ResponseListener) {
        executor.execute {
            try {
                // An exception thrown by onResponse itself is also caught and passed to onFailure.
                listener.onResponse(execute(request))
            } catch (e: Exception) {
                listener.onFailure(e)
            }
        }
    }

    private fun execute(request: RequestBase): HttpResponse {
        val base = if (request.hasUrlSuffix) Server().host.trimEnd('/') + "/" + request.url else request.url
        // Names and values are form-encoded in UTF-8; a null or empty list leaves the URL without
        // a query.
        val query = request.queries?.joinToString("&") { URLEncoder.encode(it.name, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
        val connection = URL(if (query.isNullOrEmpty()) base else "$base?$query").openConnection() as HttpURLConnection
        try {
            // Every request is a POST, even one whose body type writes nothing.
            connection.requestMethod = "POST"
            connection.doOutput = true
            // These are set before the body is written; a Content-Type set below for the body type
            // replaces a header of that name.
            request.headers?.forEach { connection.setRequestProperty(it.name, it.value) }
            when (request) {
                is MultiPartBody -> writeMultiPart(connection, request)
                is StringBody -> {
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(request.body.toByteArray()) }
                }
            }
            // Reading the code sends the request and blocks until the response status arrives.
            val code = connection.responseCode
            // Codes of 400 and up are read from the error stream, which may be null and then gives
            // a null body; the text is decoded as UTF-8.
            val body = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() }
            return HttpResponse(code, body)
        } finally {
            // Runs on success and on failure alike, after the body has been read.
            connection.disconnect()
        }
    }

    private fun writeMultiPart(connection: HttpURLConnection, request: MultiPartBody) {
        // A random UUID as boundary is unlikely to appear inside any part's data.
        val boundary = UUID.randomUUID().toString()
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.outputStream.use { out ->
            for (part in request.parts) {
                // Example: fileName "a.bin" adds '; filename="a.bin"', while a null one leaves the
                // field plain.
                val fileName = part.fileName?.let { "; filename=\"$it\"" } ?: ""
                out.writeText("--$boundary\r\nContent-Disposition: form-data; name=\"${part.name}\"$fileName\r\nContent-Type: ${part.contentType}\r\n\r\n")
                part.writeTo(out)
                // Each part ends with CRLF before the next boundary, and the closing boundary
                // carries two trailing dashes.
                out.writeText("\r\n")
            }
            out.writeText("--$boundary--\r\n")
        }
    }

    /**
     * Kotlin's toByteArray writes the text as UTF-8 bytes.
     */
    private fun OutputStream.writeText(text: String) = write(text.toByteArray())
}
