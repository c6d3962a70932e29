/*
 * Provides the React Native module that JavaScript reaches as NativeBase, bridging splash screen,
 * orientation, country, constants and remote config values between native code and JavaScript. The
 * constructor sets up two subscriptions to the remote config fetch-completed stream. The first
 * initialises the flight library once and then sets the nativeMapHasBeenPrepared subject to true.
 * The second combines that subject with the fetch stream and sends a fresh set of dynamic values
 * to JavaScript whenever either one emits. Events reach JavaScript only through
 * safeEmitEventForActivity and only while a current activity exists; without one, the method
 * returns and nothing is sent or queued.
 */
package ai.galmevel.droneinsurance;

import ai.galmevel.droneinsurance.utils.Country;
import ai.galmevel.droneinsurance.utils.CountrySettings;
import ai.galmevel.droneinsurance.utils.EmptySubject;
import ai.galmevel.droneinsurance.utils.RemoteConfigValues;
import ai.galmevel.droneinsurance.utils.SafeEmitEventForActivityKt;
import ai.galmevel.droneinsurance.views.SplashScreenVideo;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.perf.metrics.Trace;
import com.brivirex.calnemex.data.SafeFlightLibSingleton;
import com.brivirex.skywatchutils.DebugLog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NativeBaseModule extends ReactContextBaseJavaModule {
    /**
     * Each dynamic-value key below becomes a field name in the map sent with the dynamic values
     * event.
     */
    public static final String GalmevelAPIBaseUrlNativeBaseDynamicValueKey = "GALMEVEL_API_BASE_URL";
    private static final String CurrencySymbolNativeBaseDynamicValueKey = "CURRENCY_SYMBOL";
    private static final String InsuranceCompanyNameNativeBaseDynamicValueKey = "INSURANCE_COMPANY_NAME";
    public static final String NativeMapHasBeenPreparedDynamicValueKey = "NATIVE_MAP_HAS_BEEN_PREPARED";

    /**
     * Starts as false so combineLatest gets a value from this source at once. It becomes true only
     * after the flight library has been initialised, and that change triggers another push of the
     * dynamic values.
     */
    private final BehaviorSubject<Boolean> nativeMapHasBeenPrepared = BehaviorSubject.createDefault(false);

    private static final String TAG = "NativeBaseModule";

    public NativeBaseModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Both subscriptions live in the constructor, so each module instance initialises the
        // flight library at most once and gets its own update stream.
        setupPrepareForNativeMapObserver(reactContext);

        setupUpdateRemoteConfigBasedDynamicValuesObserver(reactContext);
    }

    @ReactMethod
    public void launchSplashScreen() {
        // The cast assumes the current activity is a MainActivity; when React has no current
        // activity, only the request is logged.
        MainActivity mainActivity = (MainActivity) getCurrentActivity();
        DebugLog.write(TAG, "Launch splash screen requested");
        if (mainActivity == null) {
            return;
        }

        DebugLog.write(TAG, "Launch splash screen showing");
        SplashScreenVideo.show(mainActivity);
    }

    /**
     * Waits for the first completed remote config fetch, then initialises the flight library with
     * the fetched settings and tells JavaScript that remote config values are ready.
     */
    private void setupPrepareForNativeMapObserver(ReactApplicationContext reactContext) {
        RemoteConfigValues.Companion.getInstance(reactContext)
                .getFetchCompleted()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Predicate<Boolean>() {
                    @Override
                    public boolean test(Boolean fetchCompleted) {
                        // Drops false values, and take(1) below keeps only the first true, so the
                        // body in onNext runs at most once even when later fetches complete.
                        return fetchCompleted;
                    }
                })
                .take(1)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean fetchCompleted) {
                        DebugLog.write(TAG, "Preparing for native map");
                        WritableMap data = Arguments.createMap();

                        // The getters are read at this moment, after the fetch completed, so the
                        // library starts with fetched values rather than the defaults held before
                        // any fetch.
                        SafeFlightLibSingleton.getInstance().init(
                                reactContext,
                                RemoteConfigValues.Companion.getInstance(
                                        reactContext)
                                        .getFlightAnalyzerServerUrl(),
                                RemoteConfigValues.Companion.getInstance(
                                        reactContext)
                                        .getCurrencySymbol(),
                                RemoteConfigValues.Companion.getInstance(
                                        reactContext)
                                        .getWeatherApiKey(),
                                RemoteConfigValues.Companion.getInstance(
                                        reactContext)
                                        .getSafetyConfig(),
                                RemoteConfigValues.Companion.getInstance(
                                        reactContext)
                                        .getUnitLength()
                        );

                        // This runs before the activity checks below, so the flag is set, and the
                        // combined observer sends it as true, even when no activity is there to
                        // receive the ready event.
                        nativeMapHasBeenPrepared.onNext(true);

                        MainActivity currentActivity = (MainActivity) getCurrentActivity();

                        if (currentActivity == null) {
                            return;
                        }

                        MainApplication mainApplication = ((MainApplication) currentActivity.getApplication());

                        if (mainApplication == null) {
                            return;
                        }

                        // The event carries an empty map; JavaScript gets only the signal, and it
                        // reads the values from the dynamic values event.
                        SafeEmitEventForActivityKt.safeEmitEventForActivity(currentActivity, mainApplication, "remoteConfigValuesInitialized", data);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Called only from hideSplashScreenAndUnlockOrientation, so JavaScript hears about the unlock
     * after the splash screen is hidden.
     */
    private void notifyOrientationUnlocked() {
        DebugLog.write(TAG, "React native requested unlockOrientation");
        MainActivity currentActivity = (MainActivity) getCurrentActivity();

        if (currentActivity == null) {
            return;
        }

        SafeEmitEventForActivityKt.safeEmitEventForActivity(
                currentActivity,
                ((MainApplication) currentActivity.getApplication()),
                "screenOrientationUnLocked",
                Arguments.createMap());
    }

    /**
     * Sends the lock event with an empty map; with no current activity, nothing is sent.
     */
    @ReactMethod
    public void lockOrientation() {
        DebugLog.write(TAG, "React native requested lockOrientation");
        MainActivity currentActivity = (MainActivity) getCurrentActivity();

        if (currentActivity == null) {
            return;
        }

        SafeEmitEventForActivityKt.safeEmitEventForActivity(
                currentActivity,
                ((MainApplication) currentActivity.getApplication()),
                "screenOrientationLocked",
                Arguments.createMap());
    }

    /**
     * With no current activity this returns early: the splash screen stays, no unlock event is
     * sent and the startup trace keeps running.
     */
    @ReactMethod
    public void hideSplashScreenAndUnlockOrientation() {
        MainActivity mainActivity = (MainActivity) getCurrentActivity();
        DebugLog.write(TAG, "Hide splash screen requested");
        if (mainActivity == null) {
            return;
        }

        DebugLog.write(TAG, "Hiding splash screen");
        SplashScreenVideo.hide(mainActivity);

        // The unlock event follows the hide call, so JavaScript hears about it only once the
        // splash screen is gone.
        notifyOrientationUnlocked();

        MainApplication app = ((MainApplication) mainActivity.getApplication());
        if (app != null) {
            // The startup trace, if the application holds one, is stopped here, so the time it
            // measures ends when the splash screen is hidden.
            Trace startUpTrace = app.getStartUpTrace();
            if (startUpTrace != null) {
                startUpTrace.stop();
            }
        }
    }

    /**
     * Removes the key from the same map object that getConstants returns, so later reads of the
     * constants no longer hold it; an unknown key changes nothing.
     */
    @ReactMethod
    public void clearConstant(String constantKey) {
        NativeBaseModuleConstantsSingleton
                .getInstance(getReactApplicationContext())
                .constants
                .remove(constantKey);
    }

    /**
     * Returns the shared map itself rather than a copy, so clearConstant and any other writer
     * change what later calls return.
     */
    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        NativeBaseModuleConstantsSingleton instance =
                NativeBaseModuleConstantsSingleton.getInstance(getReactApplicationContext());

        return instance.constants;
    }

    /**
     * Converts the values into a bridge map and sends them in one event. If there is no activity
     * or application, the values are dropped and nothing retries.
     */
    private void updateDynamicNativeValues(Map<String, Object> values) {
        MainActivity currentActivity = (MainActivity) getCurrentActivity();
        if (currentActivity == null) {
            return;
        }

        MainApplication mainApplication = ((MainApplication) currentActivity.getApplication());
        if (mainApplication == null) {
            return;
        }

        WritableMap data = Arguments.createMap();

        // Only String and Boolean values can be carried; any other value type ends in a
        // RuntimeException naming the key and class, so new keys must use one of these two types.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() instanceof String) {
                data.putString(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Boolean) {
                data.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            } else {
                throw new RuntimeException(
                        String.format(
                                "Unexpected dynamic value %s %s",
                                entry.getKey(),
                                entry.getValue().getClass().getName()
                        )
                );
            }
        }

        // The event name is what JavaScript listens for, so it must match the listener's name
        // character for character.
        SafeEmitEventForActivityKt.safeEmitEventForActivity(
                currentActivity,
                mainApplication,
                "updateDymanicNativeValue",
                data);
    }

    /**
     * Each call reads the current remote config values and the flag, so every push is a full
     * snapshot rather than a change list.
     */
    private void updateRemoteConfigBasedDynamicValues() {
        Map<String, Object> dynamicValues = new HashMap<>();

        dynamicValues.put(
                CurrencySymbolNativeBaseDynamicValueKey,
                RemoteConfigValues.Companion.getInstance(getReactApplicationContext()).getCurrencySymbol()
        );

        dynamicValues.put(
                InsuranceCompanyNameNativeBaseDynamicValueKey,
                RemoteConfigValues.Companion.getInstance(getReactApplicationContext()).getInsuranceCompanyName()
        );

        dynamicValues.put(
                GalmevelAPIBaseUrlNativeBaseDynamicValueKey,
                RemoteConfigValues.Companion.getInstance(getReactApplicationContext()).getApiServerUrl()
        );

        // getValue never returns null here, because the subject was created with a default of
        // false.
        dynamicValues.put(
                NativeMapHasBeenPreparedDynamicValueKey,
                nativeMapHasBeenPrepared.getValue()
        );

        updateDynamicNativeValues(dynamicValues);
    }

    /**
     * The combiner ignores both inputs and returns a marker; it serves only as a trigger, since
     * updateRemoteConfigBasedDynamicValues reads the current values itself.
     */
    private void setupUpdateRemoteConfigBasedDynamicValuesObserver(ReactApplicationContext reactContext) {
        Observable.combineLatest(
                RemoteConfigValues.Companion.getInstance(reactContext).getFetchCompleted(),
                nativeMapHasBeenPrepared,
                new BiFunction<Boolean, Boolean, EmptySubject>() {
                    @Override
                    public EmptySubject apply(Boolean fetchCompleted, Boolean nativeMapPrepared) {
                        // combineLatest emits only after both sources have emitted at least once,
                        // and after that on every emission from either. For example, a completed
                        // fetch followed by the flag turning true gives two pushes, one with the
                        // flag false and one with it true.
                        return EmptySubject.INSTANCE;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<EmptySubject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(EmptySubject emptySubject) {
                        // Calls from the observers arrive on the main thread because of observeOn,
                        // so pushes from this observer and from loadInitialDynamicValues never run
                        // at the same time, though JavaScript may get the same values twice.
                        DebugLog.write(TAG, "Updating Remote Config Based Dynamic Values");
                        updateRemoteConfigBasedDynamicValues();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @ReactMethod
    public void loadInitialDynamicValues() {
        DebugLog.write(TAG, "Loading initial dynamic values");
        // Wait up to 10 seconds for remote config, then fall back to the current values
        RemoteConfigValues.Companion.getInstance(getReactApplicationContext())
                .getFetchCompleted()
                .skipWhile(new Predicate<Boolean>() {
                    @Override
                    public boolean test(Boolean fetchCompleted) throws Exception {
                        // skipWhile drops the false values before the first true, and take(1) then
                        // keeps that first true. The timeout applies from subscription, so a fetch
                        // finishing at 3 s calls onNext at about 3 s, while one still pending at
                        // 10 s leads to onError.
                        return !fetchCompleted;
                    }
                })
                .timeout(10000, TimeUnit.MILLISECONDS)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean fetchCompleted) {
                        DebugLog.write(TAG, "Remote values received, updating dynamic values");
                        updateRemoteConfigBasedDynamicValues();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached on timeout and also on any error from the fetch stream. Both
                        // cases send the values remote config holds now, so each call gives
                        // JavaScript exactly one update.
                        DebugLog.write(
                                TAG,
                                "Remote values were not received before timeout over, updating dynamic values with existing values"
                        );
                        updateRemoteConfigBasedDynamicValues();
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    @ReactMethod
    public void setCountry(String countryName) {
        // Country.valueOf needs the exact constant name, matching case.
        try {
            CountrySettings
                    .Companion
                    .getInstance(getReactApplicationContext().getApplicationContext())
                    .set(
                            Country.valueOf(countryName),
                            getCurrentActivity());
        } catch (IllegalArgumentException e) {
            // Unknown country names fall back to CountryNotSet
            CountrySettings
                    .Companion
                    .getInstance(getReactApplicationContext().getApplicationContext())
                    .set(
                            Country.CountryNotSet,
                            getCurrentActivity());
        }
    }

    @Override
    public String getName() {
        // JavaScript reaches this module by this name.
        return "NativeBase";
    }

    @ReactMethod
    public void registerForPushNotifications() {
    }
}
