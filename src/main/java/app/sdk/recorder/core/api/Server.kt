package app.sdk.recorder.core.api

import app.image.files.SettingsStore

/**
 * The API server, taken from the serverHost setting.
 */
class Server {
    val host: String
        get() = SettingsStore.serverHost
}
