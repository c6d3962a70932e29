/*
 * Supplies the React Native view "MapFragmentView" backed by a FlightPlannerMapFragment and turns
 * the fragment's callbacks into JavaScript events. The inherited fragment handling calls
 * createInstance for a new fragment, and setCallbackToFragment wires the plan and weather
 * callbacks. Every outgoing event passes through sendReactNative, which wraps one string in a
 * single-key map. For example, a planned flight arrives as {"Airspace": plan} under the event name
 * "launchInsurance". MapFragmentModule reuses the same methods to emit events triggered from
 * JavaScript.
 */
package ai.galmevel.droneinsurance.flight;

import ai.galmevel.droneinsurance.MainApplication;
import ai.galmevel.droneinsurance.common.BaseFragmentManager;
import ai.galmevel.droneinsurance.utils.SafeEmitEventForActivityKt;

import android.app.Activity;
import android.app.Fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.brivirex.calnemex.ui.preflight.FlightPlannedCallback;
import com.brivirex.calnemex.ui.preflight.FlightPlannerMapFragment;
import com.brivirex.calnemex.ui.preflight.PresentWeatherRequestedCallback;
import com.brivirex.skywatchutils.DebugLog;

public class MapFragmentManager extends BaseFragmentManager<FlightPlannerMapFragment> {

  /**
   * Returned by getName; this is the component name JavaScript uses to render the view.
   */
  public final static String REACT_CLASS = "MapFragmentView";

  /**
   * Tag used by getExisting to look up the map fragment in an activity's fragment manager.
   */
  public static final String MAP_FRAGMENT = "mapfragment";
  private static final String TAG = MapFragmentManager.class.getSimpleName();

  @Override
  protected FlightPlannerMapFragment createInstance() {
    DebugLog.write(TAG, "FlightPlannerMapFragment instance created");
    return new FlightPlannerMapFragment();
  }

  @Override
  protected void setCallbackToFragment(final ThemedReactContext context) {
    FlightPlannerMapFragment fragment = getFragment();
    if (fragment == null) {
      DebugLog.write(TAG, "Can't set callbacks, fragment null");
      return;
    }
    // A finished flight plan is forwarded as a "launchInsurance" event keyed "Airspace".
    fragment.setFlightPlannedCallback(
            new FlightPlannedCallback() {
              @Override
              public void flightPlanned(String flightPlanString) {
                sendReactNativeLaunchInsuranceWithAirspace(context, flightPlanString);
              }
            });


    // A weather request is forwarded as a "weatherRequested" event keyed "Weather", carrying the
    // string as given.
    fragment.setPresentWeatherRequestedCallback(
            new PresentWeatherRequestedCallback() {
              @Override
              public void presentWeatherRequested(String latLng) {
                sendReactNativeWeather(context, latLng);
              }
            });
  }

  public void sendReactNativeLaunchInsuranceWithAirspace(ReactContext context, String airspace) {
    sendReactNative(
            context,
            "Airspace",
            airspace,
            "launchInsurance"
    );
  }

  /**
   * Called from MapFragmentModule with the fragment's current airspace as GeoJSON.
   */
  public void sendReactNativeLaunchFpvWithAirspace(ReactContext context, String airspace) {
    sendReactNative(
            context,
            "Airspace",
            airspace,
            "launchFPV"
    );
  }

  public void sendReactNativeWeather(ReactContext context, String latLng) {
    sendReactNative(
            context,
            "Weather",
            latLng,
            "weatherRequested"
    );
  }

  /**
   * Builds a one-entry map {key: value} and emits it under the event name. With no fragment it
   * logs and sends nothing, because the fragment's activity is the emission target.
   */
  public void sendReactNative(ReactContext context, String key, String value, String event) {
    FlightPlannerMapFragment fragment = getFragment();
    if (fragment == null) {
      DebugLog.write(TAG, "Can't call react native, fragment null");
      return;
    }
    // The application comes from the React context, so no current activity is needed, while the
    // event is emitted through the fragment's own activity.
    MainApplication application = (MainApplication) context.getApplicationContext();
    WritableMap params = Arguments.createMap();
    params.putString(key, value);
    SafeEmitEventForActivityKt.safeEmitEventForActivity(
            fragment.getActivity(),
            application,
            event,
            params
    );
  }

  @Nullable
  private Fragment getExisting(Activity activity) {
    return activity.getFragmentManager().findFragmentByTag(MAP_FRAGMENT);
  }

  @NonNull
  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
