/*
 * Stores the session user identifier and user properties in SettingsStore and, when a stored value
 * changes, clears the identify-done flag and schedules a delayed identify run. Every
 * setUserProperties overload turns its input into a JSONObject and passes it to the JSONObject
 * version, which keeps mutable and immutable properties in separate stored objects. Scheduling
 * goes through one main-thread Handler, so a burst of changes leads to a single IdentifyRunnable
 * post.
 */
package app.identify

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.image.files.JsonFormatter
import app.image.files.Logger
import app.image.files.SettingsStore
import app.graphics.isIncludedIn
import app.eligibility.Eligibility
import com.smartlook.sdk.smartlook.analytics.identify.UserProperties
import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import org.json.JSONObject

/**
 * Handles calls setting user identifiers/properties and schedules identify calls when they change.
 */
class IdentificationManager {

    /**
     * Used only for the delayed identify post, so clearing its queue in callIdentify touches
     * nothing else posted to the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // User identification

    fun setUserIdentifier(identifier: String) {
        Logger.internal(LogAspect.PRIVATE, "Identification", "setUserIdentifier() called with: identifier = [$identifier]")

        // Input such as "   " is rejected before anything is stored, so the previous identifier
        // stays in place.
        if (identifier.isBlank()) {
            Logger.internal(LogAspect.PUBLIC, "Identification", "User identifier cannot be empty/blank!")
            return
        }

        if (identifier != SettingsStore.sessionUserIdentifier) { // only update values & call Identify if they are actually different
            SettingsStore.sessionUserIdentifier = identifier
            // The flag is cleared before scheduling, so the new identity stays marked as not yet
            // sent even when callIdentify posts nothing for lack of eligibility or consent.
            SettingsStore.isIdentifyAlreadyDone = false
            callIdentify()
        }
    }

    fun setUserProperties(userProperties: Bundle, immutable: Boolean) {
        setUserProperties(JsonFormatter.bundleToJson(userProperties), immutable)
    }

    fun setUserProperties(userProperties: String, immutable: Boolean) {
        setUserProperties(JsonFormatter.fromString(userProperties), immutable)
    }

    fun setUserProperties(userProperties: UserProperties) {
        // The pair is applied as two calls, the b() part as mutable first and then the a() part as
        // immutable; each may schedule an identify, but the delay in callIdentify merges them into
        // one run.
        val splittedProperties = userProperties.toJSONObjectPair()

        setUserProperties(splittedProperties.b(), false)
        setUserProperties(splittedProperties.a(), true)
    }

    // convenience method
    fun setUserProperty(key: String, value: String, immutable: Boolean) {
        val json = JSONObject().apply { put(key, value) }
        setUserProperties(json, immutable)
    }

    fun setUserProperties(userProperties: JSONObject?, immutable: Boolean) {
        Logger.internal(LogAspect.PRIVATE, "Identification", "setUserProperties() called with: userProperties = [$userProperties], immutable = [$immutable]")

        if (userProperties == null) {
            Logger.internal(LogAspect.PUBLIC, "Identification", "User properties cannot be null/empty!")
            return
        }

        // Filtering affects only what gets merged; the isIncludedIn checks below compare the
        // unfiltered input with the stored JSON.
        val filteredUserProperties = JsonFormatter.filteredProps(userProperties)

        if (immutable) {
            val existingImmutablePropertiesJson = SettingsStore.sessionUserImmutableProps

            // When isIncludedIn reports the input as contained in the stored immutable set,
            // nothing is merged and no identify is scheduled, so repeating the same call has no
            // effect.
            if (!userProperties.isIncludedIn(existingImmutablePropertiesJson)) {
                Logger.internal(LogAspect.PRIVATE, "Identification", "Immutable user properties updated.")
                // merge new user properties with the already existing ones
                SettingsStore.sessionUserImmutableProps = JsonFormatter.mergeJson(
                        base = existingImmutablePropertiesJson,
                        mergeWith = filteredUserProperties,
                        immutable = immutable
                    )
                SettingsStore.isIdentifyAlreadyDone = false
                callIdentify()
            }
        } else {
            val existingMutablePropertiesJson = SettingsStore.sessionUserProps

            // Same rule as the immutable branch, checked against the separately stored mutable
            // set.
            if (!userProperties.isIncludedIn(existingMutablePropertiesJson)) {
                Logger.internal(LogAspect.PRIVATE, "Identification", "Mutable user properties updated.")
                // merge new user properties with the already existing ones
                SettingsStore.sessionUserProps = JsonFormatter.mergeJson(
                        base = existingMutablePropertiesJson,
                        mergeWith = filteredUserProperties,
                        immutable = immutable
                    )
                SettingsStore.isIdentifyAlreadyDone = false
                callIdentify()
            }
        }
    }

    /**
     * Schedules an identify call with a delay, dropping any call still pending, so that several
     * `setUserIdentifier()` / `setUserProperties()` calls in a short time-span lead to a single one.
     */
    private fun callIdentify() {
        Logger.internal(LogAspect.PRIVATE, "Identification", "callIdentify() called")

        // Without eligibility or API consent nothing is posted, but the stored values and the
        // cleared flag remain. Example: an identifier set at 0 ms and properties at 300 ms give
        // one run at about 1050 ms, because the second call removes the first post.
        if (Eligibility.isEligible() && SettingsStore.consent?.api == true) {
            mainHandler.removeCallbacksAndMessages(null)
            mainHandler.postDelayed(IdentifyRunnable.instance, IDENTIFY_CALL_DELAY_MS)
        }
    }

    companion object {
        // Delay used to group consecutive identify calls.
        private const val IDENTIFY_CALL_DELAY_MS = 750L
    }
}
