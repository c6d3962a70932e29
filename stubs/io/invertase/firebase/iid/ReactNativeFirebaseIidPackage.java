// Stand-in for React Native Firebase's instance-id package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package io.invertase.firebase.iid;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseIidPackage implements ReactPackage {
}
