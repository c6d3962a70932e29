/*
 * Accepts files whose names end in lowercase "jpg", with or without a dot, so "a.JPG" is rejected.
 */
package app.image.files

import java.io.File
import java.io.FileFilter

object JpgFileFilter : FileFilter {

    override fun accept(pathname: File): Boolean {
        val name = pathname.name
        return name.endsWith("jpg")
    }
}
