package ai.galmevel.droneinsurance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.galmevel.droneinsurance.common.BaseFragmentManager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import servers.FileServer;
import servers.HazardServer;
import servers.WeatherServer;

/**
 * Starts the app as Android would, with the servers of stubs/servers that BuildConfig names, and
 * plays the missing JS bundle's part: it calls the modules and creates the views that the React
 * host made from MainApplication's packages, and reads the events from the emitter.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    /** By the hospital and inside Millbrook Regional's airspace in stubs/servers/hazards.json. */
    static final double HOME_LAT = 40.005, HOME_LNG = -75.005;
    protected final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    protected MainActivity activity;
    protected ActivityController<? extends Activity> controller;
    protected ReactApplicationContext react;

    @Before
    public void startServersAndDevice() throws Exception {
        HazardServer.start(18731, "stubs/servers/hazards.json");
        FileServer.start(18732, "stubs/servers/files");
        System.setProperty("weather.api.url", WeatherServer.start(0, "stubs/servers/weather.json"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(HOME_LAT);
        fix.setLongitude(HOME_LNG);
        shadowOf(locationManager).simulateLocation(fix);
    }

    @After
    public void stopServers() {
        HazardServer.stop();
        FileServer.stop();
        WeatherServer.stop();
        System.clearProperty("weather.api.url");
    }

    /** The manifest's launcher activity, with these extras, then the activity that it starts. */
    protected MainActivity launch(String... extras) throws Exception {
        // A new process: the splash has not been seen yet.
        java.lang.reflect.Field seen = SplashActivity.class.getDeclaredField("wasSplashScreenVisibleAlready");
        seen.setAccessible(true);
        ((AtomicBoolean) seen.get(null)).set(false);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) launcher.putExtra(extras[i], extras[i + 1]);
        Activity splash = start(launcher);
        activity = (MainActivity) start(shadowOf(splash).getNextStartedActivity());
        react = (ReactApplicationContext) app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        return activity;
    }

    protected Activity start(Intent intent) throws ClassNotFoundException {
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    protected <T> T module(String name) {
        return (T) react.nativeModules.get(name);
    }

    /**
     * Creates the named view and shows it as the screen, as the JS bundle's component would once
     * remoteConfigValuesInitialized says that the safety library is initialised.
     */
    protected View open(String viewName) throws InterruptedException {
        waitUntil(() -> !events("remoteConfigValuesInitialized").isEmpty());
        View view = ((BaseFragmentManager<?>) react.viewManagers.get(viewName)).createViewInstance(new ThemedReactContext(react, activity));
        activity.setContentView(view);
        waitUntil(() -> view.getWidth() > 0);
        return view;
    }

    protected List<Object> events(String name) {
        return ((DeviceEventManagerModule.ReceivedEvents) react.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)).dataOf(name);
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }
}
