// Stand-in for Firebase Remote Config, which needs Google's servers: it serves the defaults it is
// given, and its fetch completes unsuccessfully, as there is no server to fetch from.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

class FirebaseRemoteConfig internal constructor() {
    private val defaults = ConcurrentHashMap<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Task<Void>().apply { setResult(null) }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
        return Task<Void>().apply { setResult(null) }
    }

    fun fetchAndActivate(): Task<Boolean> = Task<Boolean>().apply { setException(IOException("No remote config server")) }

    fun getString(key: String): String = defaults[key] ?: ""

    internal companion object {
        val instance = FirebaseRemoteConfig()
    }
}

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60
    }
}
