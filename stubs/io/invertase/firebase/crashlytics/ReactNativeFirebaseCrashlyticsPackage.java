// Stand-in for React Native Firebase's crashlytics package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package io.invertase.firebase.crashlytics;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseCrashlyticsPackage implements ReactPackage {
}
