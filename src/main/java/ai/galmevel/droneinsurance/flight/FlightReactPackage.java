/*
 * Registers the flight map, credit-card and flight-history view managers with React Native and
 * builds the native modules that drive them. Each manager is created once per package instance,
 * and the same object goes both into the view-manager list and into its matching module. A module
 * can therefore reach the fragment owned by the view that React renders. The flight map manager is
 * shared by two modules, MapFragmentModule and GroundControlModule.
 */
package ai.galmevel.droneinsurance.flight;

import ai.galmevel.droneinsurance.NativeBaseModule;
import ai.galmevel.droneinsurance.credit_card.CreditCardFragmentManager;
import ai.galmevel.droneinsurance.credit_card.CreditCardFragmentModule;
import ai.galmevel.droneinsurance.flightHistory.HistoryMapFragmentManager;
import ai.galmevel.droneinsurance.flightHistory.HistoryMapFragmentModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlightReactPackage implements ReactPackage {

  /**
   * These are fields rather than locals so that createViewManagers and createNativeModules hand
   * out the same instances; building new managers in either method would leave the modules
   * pointing at managers React never renders.
   */
  private MapFragmentManager mMapFragmentManager = new MapFragmentManager();
  private CreditCardFragmentManager mCreditCardFragmentManager = new CreditCardFragmentManager();
  private HistoryMapFragmentManager mHistoryMapFragmentManager = new HistoryMapFragmentManager();

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // Arrays.asList returns a fixed-size list, so this list cannot be added to or removed from
    // later.
    return Arrays.asList(
      mMapFragmentManager,
      mCreditCardFragmentManager,
      mHistoryMapFragmentManager
    );
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A growable list; NativeBaseModule is the only module here that takes no manager.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(
      new MapFragmentModule(reactContext, mMapFragmentManager)
    );
    modules.add(
      new HistoryMapFragmentModule(reactContext, mHistoryMapFragmentManager)
    );
    modules.add(
      new GroundControlModule(reactContext, mMapFragmentManager)
    );
    modules.add(
      new CreditCardFragmentModule(reactContext, mCreditCardFragmentManager)
    );
    modules.add(
      new NativeBaseModule(reactContext)
    );
    return modules;
  }

}
