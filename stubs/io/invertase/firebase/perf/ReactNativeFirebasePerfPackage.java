// Stand-in for React Native Firebase's performance package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package io.invertase.firebase.perf;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebasePerfPackage implements ReactPackage {
}
