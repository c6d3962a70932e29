// Stand-in for react-native-splash-screen's package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package org.devio.rn.splashscreen;

import com.facebook.react.ReactPackage;

public class SplashScreenReactPackage implements ReactPackage {
}
