/*
 * Exposes React methods under the name "MapFragment" that act on the planner map fragment held by
 * the shared MapFragmentManager. Each method fetches the fragment again on every call. When it is
 * null, the method logs and returns, so calls made before the view exists change nothing.
 * updateMapWithInsurance parses the plan into a nested bundle, adds the insurance values, and
 * hands the result to the fragment. sendLaunchFPVEventWithCurrentAirspace works the other way: it
 * reads the fragment's current airspace and emits it to JavaScript through the manager.
 */
package ai.galmevel.droneinsurance.flight;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.brivirex.calnemex.ui.preflight.FlightPlannerMapFragment;
import com.brivirex.calnemex.utils.AirspaceBundlerKt;
import com.brivirex.calnemex.utils.FailedToParseAirspaceString;
import com.brivirex.calnemex.utils.InsuranceBundlerKt;
import com.brivirex.calnemex.utils.UnsupportedAirspaceType;
import com.brivirex.skywatchutils.DebugLog;

public class MapFragmentModule extends ReactContextBaseJavaModule {

  private static final String TAG = MapFragmentModule.class.getSimpleName();
  private final MapFragmentManager mMapFragmentManager;
  /**
   * Kept so sendLaunchFPVEventWithCurrentAirspace can pass a React context to the manager's emit
   * method.
   */
  private final ReactApplicationContext mReactContext;

  public MapFragmentModule(ReactApplicationContext reactContext, MapFragmentManager mapFragmentManager) {
    super(reactContext);
    mMapFragmentManager = mapFragmentManager;
    mReactContext = reactContext;
  }

  @ReactMethod
  public void search() {
    FlightPlannerMapFragment fragment = mMapFragmentManager.getFragment();
    if (fragment == null) {
      DebugLog.write(TAG, "Can't run search, map fragment doesn't exist");
      return;
    }
    fragment.searchMap();
  }

  @ReactMethod
  public void setAirspacePolygon(String airspace) {
    FlightPlannerMapFragment fragment = mMapFragmentManager.getFragment();
    if (fragment == null) {
      DebugLog.write(TAG, "Can't set airspace polygon, fragment is null");
      return;
    }
    fragment.setDeepLinkAirspacePolygon(airspace);
  }

  @ReactMethod
  public void updateMapWithInsurance(String plan, int timeRemaining, int timeTotal, double coverageLimitMillionDollars) {
    // The fragment is fetched first but only checked after the bundle is built, so a parse failure
    // is still logged when no fragment exists.
    FlightPlannerMapFragment fragment = mMapFragmentManager.getFragment();
    Bundle extra = new Bundle();
    try {
      // A null plan yields a null nested bundle. A plan that cannot be parsed throws one of the
      // two caught exceptions before anything reaches the fragment.
      Bundle flightZoneExtra = plan == null ? null : AirspaceBundlerKt.createAirspaceBundle(plan);

      extra.putBundle(
              "flight_zone_extra",
              flightZoneExtra
      );
      // The last argument records whether an airspace was given. For example, a null plan gives
      // false together with a null "flight_zone_extra".
      InsuranceBundlerKt.addInsuranceTo(
              extra,
              timeRemaining,
              timeTotal,
              coverageLimitMillionDollars,
              plan != null
      );
      if (fragment == null) {
        DebugLog.write(TAG, "Can't add insurance to map, map fragment doesn't exist");
        return;
      }
      fragment.convertToInsuranceExistsNoEditMode(extra);
    } catch (UnsupportedAirspaceType | FailedToParseAirspaceString e) {
      DebugLog.write(TAG, String.format("Couldn't generate airspace for GCS: %s", e.getMessage()));
    }
  }

  @ReactMethod
  public void removeInsurancesFromMap() {
    FlightPlannerMapFragment fragment = mMapFragmentManager.getFragment();
    if (fragment == null) {
      DebugLog.write(TAG, "Can't remove insurance from map, map fragment doesn't exist");
      return;
    }
    fragment.convertToNoExistingInsuranceMode();
  }

  @ReactMethod
  public void setUserDiscount(double discount) {
    FlightPlannerMapFragment fragment = mMapFragmentManager.getFragment();
    if (fragment == null) {
      DebugLog.write(TAG, "Can't set discount, map fragment doesn't exist");
      return;
    }
    // The discount value is passed through unchanged.
    fragment.setDiscount(discount);
  }

  @ReactMethod
  public void sendLaunchFPVEventWithCurrentAirspace() {
    FlightPlannerMapFragment fragment = mMapFragmentManager.getFragment();
    if (fragment == null) {
      DebugLog.write(TAG, "Can't launch fpv event with airspace, map fragment doesn't exist");
      return;
    }
    // Emits a "launchFPV" event whose "Airspace" entry holds the fragment's current airspace as
    // GeoJSON.
    mMapFragmentManager.sendReactNativeLaunchFpvWithAirspace(mReactContext, fragment.getCurrentAirspaceAsGeoJson());
  }

  @NonNull
  @Override
  public String getName() {
    return "MapFragment";
  }
}
