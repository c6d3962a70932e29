package app.net.request.part

import java.io.OutputStream

/**
 * One field of a multipart body; a null fileName sends it as a plain form field.
 */
abstract class Part(val name: String, val fileName: String?, val contentType: String) {
    abstract fun writeTo(out: OutputStream)
}
