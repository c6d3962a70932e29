package app.util.geometry

/**
 * A value paired with the time it was taken.
 */
abstract class TimedValue<T> {
    abstract var time: Long

    abstract fun value(): T
}
