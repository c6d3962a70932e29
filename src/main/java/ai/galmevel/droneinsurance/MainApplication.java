/*
 * Sets up the process for a React Native app. During startup it installs MultiDex, loads native
 * libraries, initializes Firebase, starts fetching remote config and begins a start_up performance
 * trace. mReactNativeHost lists the native packages available to JavaScript and shares the static
 * Facebook CallbackManager with FBSDKPackage; MainActivity forwards activity results to that same
 * manager. The event bridge receives the host's own ReactInstanceManager, so bridged events reach
 * the same JavaScript runtime.
 */
package ai.galmevel.droneinsurance;

import ai.galmevel.droneinsurance.flight.FlightReactPackage;
import ai.galmevel.droneinsurance.utils.RemoteConfigValues;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import co.apptailor.googlesignin.RNGoogleSigninPackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.airbnb.android.react.lottie.LottiePackage;
import com.appsflyer.reactnative.RNAppsFlyerPackage;
import com.avishayil.rnrestart.ReactNativeRestartPackage;
import com.facebook.CallbackManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.reactnative.androidsdk.FBSDKPackage;
import com.facebook.soloader.SoLoader;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.horcrux.svg.SvgPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.oblador.vectoricons.VectorIconsPackage;
import com.reactnative.ivpusic.imagepicker.PickerPackage;
import com.brivirex.skywatchutils.FirebaseSingleton;
import com.smartlook.sdk.RNSmartlookPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.swmansion.reanimated.ReanimatedPackage;

import io.invertase.firebase.analytics.ReactNativeFirebaseAnalyticsPackage;
import io.invertase.firebase.app.ReactNativeFirebaseAppPackage;
import io.invertase.firebase.config.ReactNativeFirebaseConfigPackage;
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsPackage;
import io.invertase.firebase.iid.ReactNativeFirebaseIidPackage;
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingPackage;
import io.invertase.firebase.perf.ReactNativeFirebasePerfPackage;
import io.xogus.reactnative.versioncheck.RNVersionCheckPackage;

import java.util.Arrays;
import java.util.List;

import net.mischneider.MSREventBridgeInstanceManagerProvider;
import net.mischneider.MSREventBridgePackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;
import org.reactnative.camera.RNCameraPackage;
import org.wonday.pdf.RCTPdfView;

public class MainApplication extends Application implements ReactApplication, MSREventBridgeInstanceManagerProvider {

  /**
   * Created and started in onCreate, and handed out through getStartUpTrace. It is null if read
   * before onCreate runs.
   */
  private Trace startUpTrace;

  /**
   * Static and created when the class initializes, so FBSDKPackage and
   * MainActivity.onActivityResult use one shared instance.
   */
  private static CallbackManager mCallbackManager = CallbackManager.Factory.create();

  protected static CallbackManager getCallbackManager() {
    return mCallbackManager;
  }

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Returning false turns off React Native developer support, such as the dev menu and loading
      // the bundle from a development server.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Every native module that JavaScript can call must be registered in this list. FBSDKPackage
      // receives the shared mCallbackManager so its results can be routed back.
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
            new RNVersionCheckPackage(),
          new RNSmartlookPackage(),
          new RNGestureHandlerPackage(),
          new ReanimatedPackage(),
          new LinearGradientPackage(),
          new RNCameraPackage(),
          new PickerPackage(),
          new RNGoogleSigninPackage(),
          new FBSDKPackage(mCallbackManager),
          new RNDeviceInfo(),
          new MSREventBridgePackage(),
          new VectorIconsPackage(),
          new FlightReactPackage(),
          new RNFetchBlobPackage(),
          new RCTPdfView(),
          new SvgPackage(),
          new LottiePackage(),
          new SplashScreenReactPackage(),
          new ReactNativeRestartPackage(),
          new RNAppsFlyerPackage(),
        new ReactNativeFirebaseAppPackage(),
        new ReactNativeFirebaseAnalyticsPackage(),
        new ReactNativeFirebaseMessagingPackage(),
        new ReactNativeFirebaseCrashlyticsPackage(),
        new ReactNativeFirebaseIidPackage(),
        new ReactNativeFirebaseConfigPackage(),
        new ReactNativeFirebasePerfPackage()
      );
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  // Override App onCreate and add SDK initialization code
  @Override
  public void onCreate() {
    super.onCreate();
    // Native libraries must be loadable before React Native starts; false means exopackage loading
    // is not used.
    SoLoader.init(this, /* native exopackage */ false);
    FirebaseSingleton.getFirebase().init(this.getApplicationContext(), true);
    // Starts a remote config fetch at launch, before any activity has been created.
    RemoteConfigValues.Companion.getInstance(this).fetchCloudValues();
    // The trace is named "start_up" and starts here; getStartUpTrace exposes it to other code.
    startUpTrace = FirebasePerformance.getInstance().newTrace("start_up");
    startUpTrace.start();
  }

  @Override
  public ReactInstanceManager getEventBridgeReactInstanceManager() {
    // Returns the host's own instance manager rather than a separate one, so the event bridge
    // talks to the running React instance.
    return getReactNativeHost().getReactInstanceManager();
  }

  public Trace getStartUpTrace() { return startUpTrace; }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be loaded
    // during the rest of startup.
    MultiDex.install(this);
  }
}
