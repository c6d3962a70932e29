// Stand-in for react-native-gesture-handler's package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package com.swmansion.gesturehandler.react;

import com.facebook.react.ReactPackage;

public class RNGestureHandlerPackage implements ReactPackage {
}
