package app.eligibility

import app.image.files.SettingsStore

/**
 * The SDK works for a host that has set its setting key.
 */
object Eligibility {
    fun isEligible() = SettingsStore.settingKey.isNotEmpty()
}
