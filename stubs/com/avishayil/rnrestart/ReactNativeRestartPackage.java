// Stand-in for react-native-restart's package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package com.avishayil.rnrestart;

import com.facebook.react.ReactPackage;

public class ReactNativeRestartPackage implements ReactPackage {
}
