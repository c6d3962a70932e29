/*
 * Each property reads or writes one key of the "sdk_settings" preferences file. The file is
 * fetched anew from SdkContext.context on every access, so SdkContext.init must run first. Writes
 * use apply, which updates the in-memory values at once and saves to disk in the background.
 * Object values are stored as JSON text and parsed again on every read.
 */
package app.image.files

import android.content.Context
import app.api.model.CheckResponse
import app.api.model.InitResponse
import app.core.context.SdkContext
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode
import org.json.JSONObject

/**
 * The SDK's settings and server state, kept in SharedPreferences.
 */
object SettingsStore {

    class Consent(val api: Boolean)

    private val prefs get() = SdkContext.context.getSharedPreferences("sdk_settings", Context.MODE_PRIVATE)

    private fun string(key: String): String? = prefs.getString(key, null)

    /**
     * Putting a null string removes the key from SharedPreferences, so the getter reads null
     * again.
     */
    private fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    private fun flag(key: String) = prefs.getBoolean(key, false)

    private fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * The recording server's base url.
     */
    var serverHost: String
        get() = prefs.getString("serverHost", "http://127.0.0.1:8086/")!!
        set(value) = put("serverHost", value)

    /**
     * Empty until set; Eligibility treats an empty key as not set up.
     */
    var settingKey: String
        get() = prefs.getString("settingKey", "")!!
        set(value) = put("settingKey", value)

    var globalProps: String?
        get() = string("globalProps")
        set(value) = put("globalProps", value)

    var globalImmutableProps: String?
        get() = string("globalImmutableProps")
        set(value) = put("globalImmutableProps", value)

    fun removeGlobalProps() = prefs.edit().remove("globalProps").apply()

    /**
     * Stored as an Int and cut back to a Byte on read; the default is FULL_TRACKING's code.
     */
    var eventTrackingMode: Byte
        get() = prefs.getInt("eventTrackingMode", EventTrackingMode.FULL_TRACKING.code.toInt()).toByte()
        set(value) = prefs.edit().putInt("eventTrackingMode", value.toInt()).apply()

    var sessionUserIdentifier: String?
        get() = string("sessionUserIdentifier")
        set(value) = put("sessionUserIdentifier", value)

    /**
     * A stored string that is not valid JSON makes this getter throw JSONException; the same holds
     * for sessionUserImmutableProps.
     */
    var sessionUserProps: JSONObject?
        get() = string("sessionUserProps")?.let { JSONObject(it) }
        set(value) = put("sessionUserProps", value?.toString())

    var sessionUserImmutableProps: JSONObject?
        get() = string("sessionUserImmutableProps")?.let { JSONObject(it) }
        set(value) = put("sessionUserImmutableProps", value?.toString())

    /**
     * False when never set.
     */
    var isIdentifyAlreadyDone: Boolean
        get() = flag("isIdentifyAlreadyDone")
        set(value) = put("isIdentifyAlreadyDone", value)

    /**
     * Null until the host app has given or refused consent.
     */
    var consent: Consent?
        get() = if (prefs.contains("consentApi")) Consent(flag("consentApi")) else null
        set(value) = if (value == null) prefs.edit().remove("consentApi").apply() else put("consentApi", value.api)

    @JvmStatic
    var initResponse: InitResponse?
        get() = InitResponse.fromJson(string("initResponse"))
        set(value) = put("initResponse", value?.toJson()?.toString())

    @JvmStatic
    val dashboardVisitorUrl: String?
        get() = string("dashboardVisitorUrl")

    /**
     * Only visitorUrl is kept from the check response, and a null url removes the stored one.
     */
    fun applyCheckResponse(checkResponse: CheckResponse) = put("dashboardVisitorUrl", checkResponse.visitorUrl)

    var options: CheckResponse.Options?
        get() = CheckResponse.Options.fromJson(string("options"))
        set(value) = put("options", value?.toJson()?.toString())

    /**
     * SessionStartResultListener sets this back to false when the server accepts a session start.
     */
    var isReferrerUpdateForce: Boolean
        get() = flag("isReferrerUpdateForce")
        set(value) = put("isReferrerUpdateForce", value)

    var referrerValue: String?
        get() = string("referrerValue")
        set(value) = put("referrerValue", value)

    var referrerSource: String?
        get() = string("referrerSource")
        set(value) = put("referrerSource", value)
}
