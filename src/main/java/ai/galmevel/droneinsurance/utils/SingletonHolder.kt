/*
 * Lazily builds one instance per holder from the argument of the first getInstance call. Arguments
 * passed to later calls are ignored. The companions of CountrySettings and RemoteConfigValues
 * extend it to become process-wide singletons.
 */
package ai.galmevel.droneinsurance.utils

open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        // Double-checked locking; the creator is released once the instance exists
        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                creator = null
                created
            }
        }
    }
}
