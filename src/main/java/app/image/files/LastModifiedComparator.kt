/*
 * Orders Files by last-modified time, oldest first.
 */
package app.image.files

import java.io.File
import java.util.Comparator

class LastModifiedComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        // A non-File argument throws ClassCastException at the cast.
        return ((o1 as File).lastModified() compareTo (o2 as File).lastModified())
    }
}
