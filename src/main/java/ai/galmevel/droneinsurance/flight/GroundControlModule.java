/*
 * Exposes React methods under the name "GroundControl" for showing a flight plan, with or without
 * insurance details, and for the permission-request path. Each public insurance variant packs its
 * four insurance values into an InsuranceParameters and forwards to a private overload. Each plain
 * variant forwards null in that slot, so null means the call carries no insurance. An inner
 * broadcast receiver relays a log-upload broadcast to JavaScript as a "logUploaded" event through
 * the current activity.
 */
package ai.galmevel.droneinsurance.flight;

import ai.galmevel.droneinsurance.MainActivity;
import ai.galmevel.droneinsurance.MainApplication;
import ai.galmevel.droneinsurance.utils.SafeEmitEventForActivityKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.brivirex.skywatchutils.DebugLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class GroundControlModule extends ReactContextBaseJavaModule {

    private final String TAG = GroundControlModule.class.getSimpleName();
    private final AtomicBoolean mSubscribedToDJIPermissionsAcceptedEvent = new AtomicBoolean(false);

    /**
     * This is the same map manager that FlightReactPackage also passes to MapFragmentModule.
     */
    private final MapFragmentManager mMapFragmentManager;

    public GroundControlModule(ReactApplicationContext reactContext,
                               MapFragmentManager mapFragmentManager) {
        super(reactContext);
        mMapFragmentManager = mapFragmentManager;
    }

    /**
     * Plain show: null insurance parameters mark the call as having no insurance.
     */
    @ReactMethod
    public void show(final String flightPlanString, final String imageData) {
        show(flightPlanString, null, imageData);
    }

    /**
     * The four insurance arguments arrive from JavaScript as separate values and are grouped here.
     * For example, 1800 seconds remaining of 3600 total with a 1.0 million-dollar limit becomes
     * one InsuranceParameters object.
     */
    @ReactMethod
    public void showWithInsurance(final String flightPlanString,
                                  final int insuranceSecondsRemaining,
                                  final int insuranceTotalSeconds,
                                  final double coverageLimitMillionDollars,
                                  final boolean isAirspaceFromInsurance,
                                  final String imageData) {
        show(
                flightPlanString,
                new InsuranceParameters(
                        insuranceSecondsRemaining,
                        insuranceTotalSeconds,
                        coverageLimitMillionDollars,
                        isAirspaceFromInsurance
                ),
                imageData
        );
    }

    /**
     * Resolves the promise with false on every call; nothing on the device is queried.
     */
    @ReactMethod
    public void hasRequiredDjiPermissions(final Promise promise) {
        promise.resolve(false);
    }

    /**
     * Same grouping as showWithInsurance, but routed through the permission-request path instead
     * of directly to show.
     */
    @ReactMethod
    public void requestDjiPermissionsAndShowWithInsurance(final String flightPlanString,
                                                          final int insuranceSecondsRemaining,
                                                          final int insuranceTotalSeconds,
                                                          final double coverageLimitMillionDollars,
                                                          final boolean isAirspaceFromInsurance,
                                                          final String imageData) {
        requestDjiPermissionsAndShow(
                flightPlanString,
                new InsuranceParameters(
                        insuranceSecondsRemaining,
                        insuranceTotalSeconds,
                        coverageLimitMillionDollars,
                        isAirspaceFromInsurance
                ),
                imageData
        );
    }

    @ReactMethod
    public void requestDjiPermissionsAndShow(final String flightPlanString, final String imageData) {
        requestDjiPermissionsAndShow(flightPlanString, null, imageData);
    }

    /**
     * Both public request methods end here; this overload only writes a debug log entry.
     */
    private void requestDjiPermissionsAndShow(final String flightPlanString,
                                              final InsuranceParameters insuranceParameters,
                                              final String imageData) {
        DebugLog.write(TAG, "requestDjiPermissionsAndShow called");
    }

    private void show(final String flightPlanString,
                      final InsuranceParameters insuranceParameters,
                      final String imageData) {}

    @NonNull
    @Override
    public String getName() {
        return "GroundControl";
    }

    /**
     * Declared as a non-static inner class so that onReceive can call the enclosing module's
     * getCurrentActivity.
     */
    public class logUploadedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The cast assumes the current activity is a MainActivity; any other activity type
            // would throw ClassCastException.
            MainActivity activity = (MainActivity) getCurrentActivity();
            // There is no current activity when none is attached to the React context, and the
            // event is then dropped.
            if (activity == null) {
                return;
            }
            // The event carries an empty map, so JavaScript learns only that an upload happened.
            SafeEmitEventForActivityKt.safeEmitEventForActivity(activity, (MainApplication) activity.getApplication(), "logUploaded", Arguments.createMap());
        }
    }

    /**
     * Immutable value holder; it is static so it keeps no reference to the module.
     */
    private static class InsuranceParameters {

        final int insuranceSecondsRemaining;
        /**
         * Filled from the insuranceTotalSeconds argument of the public methods.
         */
        final int totalInsuranceSeconds;
        final double coverageLimitMillionDollars;
        final boolean isAirspaceFromInsurance;

        public InsuranceParameters(final int insuranceSecondsRemaining,
                                   final int totalInsuranceSeconds,
                                   final double coverageLimitMillionDollars,
                                   final boolean isAirspaceFromInsurance) {
            this.insuranceSecondsRemaining = insuranceSecondsRemaining;
            this.totalInsuranceSeconds = totalInsuranceSeconds;
            this.coverageLimitMillionDollars = coverageLimitMillionDollars;
            this.isAirspaceFromInsurance = isAirspaceFromInsurance;
        }
    }
}
