/*
 * Wraps Firebase Remote Config as a process-wide singleton that supplies server URLs, keys,
 * prices, severities and localized texts, with build-time and hard-coded values as defaults.
 * fetchCloudValues() sets the defaults and fetches and activates server values. It then lets
 * completeFetch download the area-of-availability polygon and emit true on fetchCompleted. If the
 * device language matches the one saved after the last successful fetch, it skips straight to
 * completeFetch. safetyConfig is rebuilt on every read from the active values and the downloaded
 * polygon, so readers should wait for fetchCompleted to be true to get the polygon.
 */
package ai.galmevel.droneinsurance.utils

import ai.galmevel.droneinsurance.BuildConfig
import ai.galmevel.droneinsurance.common.UnitLength
import android.content.Context
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning.FlightAreaWarningType
import com.brivirex.safety_library.Warning.WarningSeverity
import com.brivirex.safety_library.utils.SafetyConfig
import com.brivirex.skywatchutils.DebugLog
import com.brivirex.skywatchutils.DefaultExecutorSupplier
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.io.IOException
import java.net.URL
import java.util.Locale

private val REMOTE_CONFIG_VALUES_TAG = RemoteConfigValues::class.java.simpleName
private const val localeAtLastRemoteConfigFetchPreference = "localeAtLastRemoteConfigFetchPreference"

class RemoteConfigValues private constructor(val context: Context){
    /**
     * Firebase.remoteConfig is the default app's shared instance, so settings and defaults applied
     * here also affect any other code using it.
     */
    private var remoteConfig = Firebase.remoteConfig
    /**
     * Holds only the language code saved after the last successful fetch.
     */
    private val sharedPreferences = context.getSharedPreferences(REMOTE_CONFIG_VALUES_TAG, Context.MODE_PRIVATE)

    /**
     * Starts false; only completeFetch sets it, always to true, and nothing sets it back to false.
     */
    private val fetchCompletedSubject = BehaviorSubject.createDefault(false)
    /**
     * Written on a background executor thread by completeFetch and read by safetyConfig.
     */
    private var areaOfAvailabilityMultiPolygon = ""

    companion object: SingletonHolder<RemoteConfigValues, Context>(::RemoteConfigValues)

    /**
     * Holds its latest value, and turns true once a fetch has completed or been skipped, as the
     * values, the area of availability included, are then in place.
     */
    val fetchCompleted: Observable<Boolean> = fetchCompletedSubject

    /**
     * Each getter reads the active value on every access, with nothing cached, so results change
     * once a fetch is activated.
     */
    val apiServerUrl get() = get(ConfigValueKey.ApiServerUrl)
    val currencySymbol get() = get(ConfigValueKey.CurrencySymbol)
    val insuranceCompanyName get() = get(ConfigValueKey.InsuranceCompanyName)
    val flightAnalyzerServerUrl get() = get(ConfigValueKey.FlightAnalyzerServerUrl)
    val weatherApiKey get() = get(ConfigValueKey.WeatherApiKey)
    val stripeKey get() = get(ConfigValueKey.StripKey)
    val unitLength get() = get(ConfigValueKey.UnitLength)

    /**
     * Severities read NOFLY, HIGH, LARGE, MEDIUM, LOW or N/A; N/A, or any other text, leaves the
     * type unmapped, so it gives no warning. The texts are those of the device language.
     */
    val safetyConfig: SafetyConfig
        get() {
            // Language code only, e.g. "fr" for a French locale, used to pick the per-language
            // outside-area texts.
            val language = Locale.getDefault().language
            val severityKeys = mapOf(
                FlightAreaWarningType.TFR to ConfigValueKey.TfrSeverity,
                FlightAreaWarningType.NOT_IN_AREA_OF_AVAILABILITY to ConfigValueKey.NotInAreaOfAvailabilitySeverity,
                FlightAreaWarningType.FLIGHT_AREA_SIZE to ConfigValueKey.LargeAreaSeverity,
                FlightAreaWarningType.PROHIBITED_AIRSPACES to ConfigValueKey.ProhibitedAirspaceSeverity,
                FlightAreaWarningType.HELIPORT_AIRSPACE to ConfigValueKey.HeliportAirspaceSeverity,
                FlightAreaWarningType.SPECIAL_USE_AIRSPACE to ConfigValueKey.SpecialUseAirspaceSeverity,
                FlightAreaWarningType.ROAD_LARGE to ConfigValueKey.RoadLargeSeverity,
                FlightAreaWarningType.ROAD_MEDIUM to ConfigValueKey.RoadMediumSeverity,
                FlightAreaWarningType.HOSPITAL to ConfigValueKey.HospitalSeverity,
                FlightAreaWarningType.CONTROLLED_AIRSPACE to ConfigValueKey.ControlledAirspaceSeverity,
                FlightAreaWarningType.SCHOOL to ConfigValueKey.SchoolSeverity,
                FlightAreaWarningType.PRISON to ConfigValueKey.PrisonSeverity,
                FlightAreaWarningType.POWER_PLANT to ConfigValueKey.PowerPlantSeverity,
                FlightAreaWarningType.AIRPORT_PRIMARY_AIRSPACE to ConfigValueKey.AirportPrimaryAirspaceSeverity,
                FlightAreaWarningType.AIRPORT_SECONDARY_AIRSPACE to ConfigValueKey.AirportSecondaryAirspaceSeverity
            )
            // LARGE shares RED with HIGH, so a large flight area is priced like a high-severity
            // hazard.
            val severities = mapOf(
                "NOFLY" to WarningSeverity.GREY,
                "HIGH" to WarningSeverity.RED,
                "LARGE" to WarningSeverity.RED,
                "MEDIUM" to WarningSeverity.YELLOW,
                "LOW" to WarningSeverity.GREEN
            )
            return SafetyConfig(
                severityKeys.mapNotNull { (type, key) -> severities[get(key)]?.let { type to it } }.toMap(),
                mapOf(
                    WarningSeverity.GREY to get(ConfigValueKey.NoFlyingPrice).toDouble(),
                    WarningSeverity.RED to get(ConfigValueKey.HighSeverityPrice).toDouble(),
                    WarningSeverity.YELLOW to get(ConfigValueKey.MediumSeverityPrice).toDouble(),
                    WarningSeverity.GREEN to get(ConfigValueKey.LowSeverityPrice).toDouble()
                ),
                get(ConfigValueKey.HazardServerUrl),
                areaOfAvailabilityMultiPolygon,
                get(ConfigValueKey.OutSideAreaOfAvailabilityNotificationText, language),
                get(ConfigValueKey.OutSideAreaOfAvailabilityWarningText, language)
            )
        }

    /**
     * Reads the area of availability's WKT from the language's polygon URL, off the calling
     * thread, then marks the fetch completed. A failed read leaves the area empty.
     */
    private fun completeFetch() {
        // Runs on a background executor because readText does network I/O, which Android does not
        // allow on the main thread; fetchCompleted subscribers therefore receive true on that
        // executor thread.
        DefaultExecutorSupplier.INSTANCE.forBackgroundTasks().execute {
            try {
                // The URL comes from the language-aware get, so the device language is inserted
                // before the am_multipolygon segment of the stored URL.
                areaOfAvailabilityMultiPolygon = URL(get(ConfigValueKey.AreaOfAvailabilityMultiPolygon, Locale.getDefault().language)).readText()
            } catch (e: IOException) {
                DebugLog.write(REMOTE_CONFIG_VALUES_TAG, "Couldn't read the area of availability", e)
            }
            // Emitted even when the read failed, so waiting code goes on with whatever polygon is
            // held.
            fetchCompletedSubject.onNext(true)
        }
    }

    fun get(key: ConfigValueKey): String {
        // Returns the activated server value, or the default set in fetchCloudValues when the
        // server gave none.
        return remoteConfig.getString(key.description)
    }

    fun get(key: ConfigValueKey, language: String): String {
        // The polygon key is the one language-aware key that is not suffixed; instead, its stored
        // URL gets the language inserted.
        if (key == ConfigValueKey.AreaOfAvailabilityMultiPolygon) {
            return updateLanguageInUrl(get(key), language)
        }

        // E.g. OutSideAreaOfAvailabilityWarningText with "fr" looks up
        // outSideAreaOfAvailabilityWarningTextfr. Defaults exist only for the en and fr suffixes.
        val keyWithLanguageSuffix = "${key.description}$language"

        return remoteConfig.getString(keyWithLanguageSuffix)
    }

    /**
     * Sets a smaller set of defaults, fetches and activates, and only logs success. Unlike the
     * no-argument overload, it saves no language and does not call completeFetch, so
     * fetchCompleted is not updated.
     */
    fun fetchCloudValues(country: Country) {
        val remoteConfigSettings = remoteConfigSettings {
            // Debug builds may refetch after 60 seconds; release builds keep fetched values for
            // 60*60*24*7 = 604800 seconds, one week, before asking the server again.
            minimumFetchIntervalInSeconds = if (BuildConfig.DEBUG) 60 else 60 * 60 * 24 * 7
        }

        remoteConfig.setConfigSettingsAsync(remoteConfigSettings)

        val defaultsMap = mapOf(
            ConfigValueKey.ApiServerUrl.description to BuildConfig.API_SERVER_URL,
            ConfigValueKey.FlightAnalyzerServerUrl.description to BuildConfig.FLIGHT_ANALYZER_SERVER_URL,
            ConfigValueKey.StripKey.description to BuildConfig.STRIPE_KEY,
            ConfigValueKey.WeatherApiKey.description to BuildConfig.OPEN_WEATHER_API_KEY,
            ConfigValueKey.DeepLinkPrefix.description to BuildConfig.DEEP_LINK_PREFIX
        )

        remoteConfig.setDefaultsAsync(defaultsMap)

        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                DebugLog.write(REMOTE_CONFIG_VALUES_TAG, "Cloud values fetched for country ${country.description}.")
            }
        }
    }

    fun fetchCloudValues() {
        val defaultLocale = Locale.getDefault().language

        // Once a fetch has succeeded, later calls skip fetching while the device language is
        // unchanged, even after the minimum interval has passed. They go straight to completeFetch
        // with the values activated before.
        if (sharedPreferences.getString(localeAtLastRemoteConfigFetchPreference, "") == defaultLocale) {
            DebugLog.write(REMOTE_CONFIG_VALUES_TAG, "Not fetching remote config as locale hasn't changed")
            completeFetch()
            return
        }

        val remoteConfigSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = if (BuildConfig.DEBUG) 60 else 60 * 60 * 24 * 7
        }

        remoteConfig.setConfigSettingsAsync(remoteConfigSettings)

        // These apply until a fetch activates server values, and for any key the server lacks.
        // Prices and severities are texts because values are read with getString, and safetyConfig
        // parses them: HighSeverityPrice "65" becomes 65.0.
        val defaultsMap = mapOf(
            ConfigValueKey.AreaOfAvailabilityMultiPolygon.description to BuildConfig.AREA_OF_AVAILABILITY_MULTI_POLYGON,
            ConfigValueKey.ApiServerUrl.description to BuildConfig.API_SERVER_URL,
            ConfigValueKey.HazardServerUrl.description to BuildConfig.HAZARD_SERVER_URL,
            ConfigValueKey.FlightAnalyzerServerUrl.description to BuildConfig.FLIGHT_ANALYZER_SERVER_URL,
            ConfigValueKey.StripKey.description to BuildConfig.STRIPE_KEY,
            ConfigValueKey.WeatherApiKey.description to BuildConfig.OPEN_WEATHER_API_KEY,
            ConfigValueKey.DeepLinkPrefix.description to BuildConfig.DEEP_LINK_PREFIX,
            ConfigValueKey.UnitLength.description to UnitLength.Metric.description,
            ConfigValueKey.InsuranceCompanyName.description to InsuranceCompany.Chaucer.description,
            ConfigValueKey.CurrencySymbol.description to "£",
            ConfigValueKey.HighSeverityPrice.description to "65",
            ConfigValueKey.MediumSeverityPrice.description to "40",
            ConfigValueKey.LowSeverityPrice.description to "15",
            ConfigValueKey.NoFlyingPrice.description to "0",
            ConfigValueKey.TfrSeverity.description to "NOFLY",
            ConfigValueKey.NotInAreaOfAvailabilitySeverity.description to "NOFLY",
            ConfigValueKey.MediumAreaSeverity.description to "MEDIUM",
            ConfigValueKey.LargeAreaSeverity.description to "LARGE",
            ConfigValueKey.ProhibitedAirspaceSeverity.description to "HIGH",
            ConfigValueKey.HeliportAirspaceSeverity.description to "MEDIUM",
            ConfigValueKey.SpecialUseAirspaceSeverity.description to "MEDIUM",
            ConfigValueKey.RoadLargeSeverity.description to "LOW",
            ConfigValueKey.RoadMediumSeverity.description to "LOW",
            ConfigValueKey.HospitalSeverity.description to "N/A",
            ConfigValueKey.ControlledAirspaceSeverity.description to "N/A",
            ConfigValueKey.SchoolSeverity.description to "N/A",
            ConfigValueKey.PrisonSeverity.description to "N/A",
            ConfigValueKey.PowerPlantSeverity.description to "N/A",
            ConfigValueKey.AirportPrimaryAirspaceSeverity.description to "N/A",
            ConfigValueKey.AirportSecondaryAirspaceSeverity.description to "N/A",
            "${ConfigValueKey.OutSideAreaOfAvailabilityWarningText.description}en" to "Flight is outside area of availability, go to Area Of Availability to check where the insurance product is available",
            "${ConfigValueKey.OutSideAreaOfAvailabilityNotificationText.description}en" to "Flight is outside area of availability",
            "${ConfigValueKey.OutSideAreaOfAvailabilityWarningText.description}fr" to "Le vol s’effectue en dehors de la zone de disponibilité. Veuillez consulter la zone de disponibilité pour vérifier où le produit d’assurance est disponible.",
            "${ConfigValueKey.OutSideAreaOfAvailabilityNotificationText.description}fr" to "Le vol sera hors de la zone de disponibilité",
        )

        remoteConfig.setDefaultsAsync(defaultsMap)

        // completeFetch runs whether or not the fetch succeeded, so fetchCompleted turns true even
        // offline. The language is saved only on success, so a failed fetch is retried on the next
        // call.
        remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                sharedPreferences.edit().putString(localeAtLastRemoteConfigFetchPreference, defaultLocale).apply()
                DebugLog.write(REMOTE_CONFIG_VALUES_TAG, "Cloud values fetched.")
            }
            completeFetch()
        }
    }

    /**
     * Returns the text before the fixed segment, then a slash and the lowercased language, then the
     * segment and the text after it, e.g. ".../en/am_multipolygon/...". The url must contain the segment: without it, index
     * 1 throws, and anything after a second occurrence is dropped.
     */
    private fun updateLanguageInUrl(url: String, language: String): String {
        val unchangedSegment = "/am_multipolygon/"
        val unchangedUrlParts = url.split(unchangedSegment)
        // Kotlin's lowercase uses the root locale, so "EN" becomes "en" whatever the device locale
        // is.
        val languageSegment = "/${language.lowercase()}"

        return unchangedUrlParts[0] + languageSegment + unchangedSegment + unchangedUrlParts[1]
    }
}
