/*
 * Base for a value paired with a time stamp that can be set.
 */
package app.util.geometry

abstract class TimedValue<T> {
    abstract var time: Long

    abstract fun value(): T
}
