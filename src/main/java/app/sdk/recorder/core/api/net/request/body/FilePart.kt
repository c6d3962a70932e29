/*
 * Multipart part that streams a file's raw bytes under the file's name; only the file's input
 * stream is closed here.
 */
package app.sdk.recorder.core.api.net.request.body

import app.net.request.part.Part
import java.io.File
import java.io.OutputStream

class FilePart(name: String, private val file: File) : Part(name, file.name, "application/octet-stream") {
    override fun writeTo(out: OutputStream) {
        file.inputStream().use { it.copyTo(out) }
    }
}
