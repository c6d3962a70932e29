// Stand-in for React Native Firebase's analytics package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package io.invertase.firebase.analytics;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseAnalyticsPackage implements ReactPackage {
}
