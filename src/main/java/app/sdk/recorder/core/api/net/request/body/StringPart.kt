/*
 * Multipart field holding JSON text, written as UTF-8 bytes with no file name.
 */
package app.sdk.recorder.core.api.net.request.body

import app.net.request.part.Part
import java.io.OutputStream

class StringPart(name: String, private val value: String) : Part(name, null, "application/json; charset=utf-8") {
    override fun writeTo(out: OutputStream) {
        out.write(value.toByteArray())
    }
}
