/*
 * makeSettingsStore returns the one shared SettingsStore object, not a new store.
 */
package app

import app.image.files.SettingsStore

object Settings {
    fun makeSettingsStore() = SettingsStore
}
