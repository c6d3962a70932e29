// Stand-in for React Native Firebase's remote config package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package io.invertase.firebase.config;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseConfigPackage implements ReactPackage {
}
