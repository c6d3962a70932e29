// Stand-in for react-native-version-check's package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package io.xogus.reactnative.versioncheck;

import com.facebook.react.ReactPackage;

public class RNVersionCheckPackage implements ReactPackage {
}
