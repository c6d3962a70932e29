package app.image.files

/**
 * Optional features run once the server's options have been applied.
 */
object Features {
    fun isEnabled(settingsStore: SettingsStore) = settingsStore.options != null
}
