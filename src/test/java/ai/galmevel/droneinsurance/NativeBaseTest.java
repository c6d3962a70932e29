/*
 * Checks the NativeBase React module and the remote config values behind it, both under
 * Robolectric. The first test reads constants and removes one, waits for remote config to push its
 * dynamic values, toggles the splash and orientation, and then sets countries once no activity is
 * on screen. The second test reads RemoteConfigValues directly. It first waits until the fetched
 * area of availability matches the stub server's file, then checks build keys, language-specific
 * lookups, and the SafetyConfig severities and prices.
 */
package ai.galmevel.droneinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.galmevel.droneinsurance.utils.ConfigValueKey;
import ai.galmevel.droneinsurance.utils.RemoteConfigValues;

import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning.FlightAreaWarningType;
import com.brivirex.safety_library.Warning.WarningSeverity;
import com.brivirex.safety_library.utils.SafetyConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class NativeBaseTest extends AppHost {
    /** Constants, clearConstant, the remote config values after the fetch, the splash, and setCountry. */
    @Test
    public void servesNativeBaseModule() throws Exception {
        launch();
        NativeBaseModule nativeBase = module("NativeBase");
        assertEquals(BuildConfig.API_SERVER_URL, nativeBase.getConstants().get("DEFAULT_API_SERVER_URL"));
        assertEquals("£", nativeBase.getConstants().get("DEFAULT_CURRENCY_SYMBOL"));
        // clearConstant removes the key rather than blanking its value, as containsKey shows.
        nativeBase.clearConstant("GOOGLE_WEB_CLIENT_ID");
        assertFalse(nativeBase.getConstants().containsKey("GOOGLE_WEB_CLIENT_ID"));

        // Dynamic values arrive over several events. The one with NATIVE_MAP_HAS_BEEN_PREPARED set
        // to true marks the end, so the wait looks for it and the next check reads the last event.
        waitUntil(() -> events("updateDymanicNativeValue").stream().anyMatch(values -> ((Map<?, ?>) values).get("NATIVE_MAP_HAS_BEEN_PREPARED") == Boolean.TRUE));
        assertEquals(1, events("remoteConfigValuesInitialized").size());
        List<Object> dynamicValues = events("updateDymanicNativeValue");
        // The last event holds the full set of four values, with the currency symbol matching the
        // constant above.
        assertEquals(Map.of("CURRENCY_SYMBOL", "£", "INSURANCE_COMPANY_NAME", "chaucer", "GALMEVEL_API_BASE_URL", BuildConfig.API_SERVER_URL,
                "NATIVE_MAP_HAS_BEEN_PREPARED", true), dynamicValues.get(dynamicValues.size() - 1));
        // A second call must record at least one more updateDymanicNativeValue event beyond those
        // counted above.
        nativeBase.loadInitialDynamicValues();
        waitUntil(() -> events("updateDymanicNativeValue").size() > dynamicValues.size());

        nativeBase.hideSplashScreenAndUnlockOrientation();
        // The splash is a dialog. Hiding it and unlocking orientation emit
        // screenOrientationUnLocked exactly once, and lockOrientation later emits its own event
        // once.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, events("screenOrientationUnLocked").size());
        nativeBase.launchSplashScreen();
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        nativeBase.lockOrientation();
        assertEquals(1, events("screenOrientationLocked").size());

        // With no activity on screen, the restart that follows a new country is skipped.
        controller.pause().stop().destroy();
        nativeBase.setCountry("UK");
        nativeBase.setCountry("Atlantis");
        // "Atlantis" is logged as selectedCountry=countryNotSet, while "UK" is logged as itself,
        // so an unknown country falls back to not set.
        waitUntil(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.endsWith("selectedCountry=countryNotSet")));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.endsWith("selectedCountry=UK")));
    }

    /** The local defaults, the language-specific values and the SafetyConfig. */
    @Test
    public void readsRemoteConfigValues() throws Exception {
        // Obtained through the Companion's getInstance with the application alone, without
        // launching the host.
        RemoteConfigValues values = RemoteConfigValues.Companion.getInstance(app);
        // The WKT file is read from the stub server's en files. The wait ends when the safety
        // config's multipolygon equals this text, which happens only after the fetched value is
        // applied.
        String areaOfAvailability = new String(Files.readAllBytes(Paths.get("stubs/servers/files/en/am_multipolygon/area_of_availability.wkt")));
        waitUntil(() -> values.getSafetyConfig().getAreaOfAvailabilityMultiPolygon().equals(areaOfAvailability));
        assertEquals(BuildConfig.FLIGHT_ANALYZER_SERVER_URL, values.getFlightAnalyzerServerUrl());
        assertEquals(BuildConfig.STRIPE_KEY, values.getStripeKey());
        assertEquals(BuildConfig.OPEN_WEATHER_API_KEY, values.getWeatherApiKey());
        assertEquals("meters", values.getUnitLength());
        // The same key looked up with "fr" gives French warning text.
        assertTrue(values.get(ConfigValueKey.OutSideAreaOfAvailabilityWarningText, "fr").startsWith("Le vol"));
        // "FR" in capitals still resolves to the lower-case fr path on the local stub server, so
        // the language code is matched without regard to case.
        assertEquals("http://127.0.0.1:18732/fr/am_multipolygon/area_of_availability.wkt",
                values.get(ConfigValueKey.AreaOfAvailabilityMultiPolygon, "FR"));

        SafetyConfig config = values.getSafetyConfig();
        Map<FlightAreaWarningType, WarningSeverity> severities = config.getTypeSeverityMapping();
        // TFR maps to GREY, while prohibited airspace and flight area size map to RED. HOSPITAL
        // has no entry at all.
        assertEquals(WarningSeverity.GREY, severities.get(FlightAreaWarningType.TFR));
        assertEquals(WarningSeverity.RED, severities.get(FlightAreaWarningType.PROHIBITED_AIRSPACES));
        assertEquals(WarningSeverity.RED, severities.get(FlightAreaWarningType.FLIGHT_AREA_SIZE));
        assertEquals(WarningSeverity.YELLOW, severities.get(FlightAreaWarningType.HELIPORT_AIRSPACE));
        assertEquals(WarningSeverity.GREEN, severities.get(FlightAreaWarningType.ROAD_LARGE));
        assertFalse(severities.containsKey(FlightAreaWarningType.HOSPITAL));
        // The maximum price per severity rises from GREY 0 through GREEN 15 and YELLOW 40 to RED
        // 65.
        assertEquals(Map.of(WarningSeverity.GREY, 0.0, WarningSeverity.RED, 65.0, WarningSeverity.YELLOW, 40.0, WarningSeverity.GREEN, 15.0),
                config.getMaxSeverityPriceMapping());
        assertEquals(BuildConfig.HAZARD_SERVER_URL, config.getHazardServerBaseUrl());
        assertEquals("Flight is outside area of availability", config.getOutsideAreaOfAvailabilityNotificationText());
    }
}
