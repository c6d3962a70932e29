// Stand-in for React Native Firebase's app package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package io.invertase.firebase.app;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseAppPackage implements ReactPackage {
}
