/*
 * Stores the server's check options in SettingsStore, replacing any earlier ones.
 */
package app.sdk.core.internal.session.manager.options

import app.api.model.CheckResponse
import app.image.files.SettingsStore

object OptionsHelper {
    fun applyOptions(options: CheckResponse.Options) {
        SettingsStore.options = options
    }
}
