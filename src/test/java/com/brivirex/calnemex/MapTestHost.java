/*
 * Base class for the map screen tests. Before each test it starts the local hazard and weather
 * servers and initialises the safety library against the hazard server with fixed severities and
 * prices. It also grants location permission with a GPS fix at HOME and sets up a themed activity.
 * After each test it stops both servers and clears the weather URL. Subclasses place a fragment
 * with host, get its GoogleMap with mapOf and poll for asynchronous results with waitUntil, which
 * advances both the main looper's clock and real time.
 */
package com.brivirex.calnemex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brivirex.calnemex.data.SafeFlightLibSingleton;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning.FlightAreaWarningType;
import com.brivirex.safety_library.Warning.WarningSeverity;
import com.brivirex.safety_library.utils.SafetyConfig;
import com.calnemex.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import servers.HazardServer;
import servers.WeatherServer;

/**
 * Hosts the map screens in an activity as the app's view managers do, with the hazard server
 * (src/test/resources/map_hazards.json: a hospital, a road, an airport's airspace and a TFR around
 * HOME) and the weather server running, and the device at HOME.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MapTestHost {
    protected static final LatLng HOME = new LatLng(40.005, -75.005);
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<Activity> controller;
    protected Activity activity;

    @Before
    public void startServersAndDevice() throws Exception {
        // The returned value is the hazard server's address; init below takes it twice.
        String hazardServer = HazardServer.start(0, "src/test/resources/map_hazards.json");
        // The weather server's address reaches the app through a system property, which
        // stopServers clears so it does not carry over into other tests.
        System.setProperty("weather.api.url", WeatherServer.start(0, "stubs/servers/weather.json"));
        Map<FlightAreaWarningType, WarningSeverity> severities = new EnumMap<>(FlightAreaWarningType.class);
        for (FlightAreaWarningType type : FlightAreaWarningType.values()) {
            severities.put(type, WarningSeverity.YELLOW);
        }
        // Every warning type is YELLOW except the airport's primary airspace, which is RED and so
        // uses the 30.0 rate.
        severities.put(FlightAreaWarningType.AIRPORT_PRIMARY_AIRSPACE, WarningSeverity.RED);
        // Hourly rates by severity: GREEN 10, YELLOW 20, RED 30; the planner tests expect "$
        // 30.00/Hr" from the RED rate.
        Map<WarningSeverity, Double> prices = new EnumMap<>(Map.of(WarningSeverity.GREEN, 10.0, WarningSeverity.YELLOW, 20.0, WarningSeverity.RED, 30.0));
        // The WKT area lists longitude before latitude and spans longitudes -76 to -74 and
        // latitudes 39 to 42, which contains HOME and every point the tests visit.
        SafeFlightLibSingleton.INSTANCE.init(app, hazardServer, "$", "test-key", new SafetyConfig(severities, prices, hazardServer,
                "MULTIPOLYGON(((-76 39, -74 39, -74 42, -76 42, -76 39)))", "Outside the covered area", "Outside"), "meters");

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(HOME.latitude);
        fix.setLongitude(HOME.longitude);
        // The fix is simulated only after the permission and the enabled GPS provider are in
        // place.
        shadowOf(locationManager).simulateLocation(fix);

        controller = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup() creates the activity, so its views inflate with it.
        controller.get().setTheme(R.style.NativeAppTheme);
        activity = controller.setup().get();
    }

    @After
    public void stopServers() {
        HazardServer.stop();
        WeatherServer.stop();
        System.clearProperty("weather.api.url");
    }

    /** Adds the fragment under a tag and shows its view in the activity, as BaseFragmentManager does. */
    protected <T extends Fragment> T host(T fragment) {
        // commitNow adds the fragment at once, so its view exists on the next line. The "map" tag
        // is how the restore test finds it again.
        activity.getFragmentManager().beginTransaction().add(fragment, "map").commitNow();
        activity.setContentView(fragment.getView());
        return fragment;
    }

    protected static GoogleMap mapOf(Fragment fragment) {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) fragment.getView().findViewById(R.id.mapView)).getMapAsync(map::set);
        waitUntil(() -> map.get() != null);
        return map.get();
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Fails after 30 s of wall-clock time rather than hanging.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each pass moves the looper clock on by 50 ms so delayed posts run; the short sleep
            // gives work on other threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static boolean near(LatLng a, LatLng b) {
        // Both latitude and longitude must lie within 1e-4 degrees.
        return Math.abs(a.latitude - b.latitude) < 1e-4 && Math.abs(a.longitude - b.longitude) < 1e-4;
    }
}
