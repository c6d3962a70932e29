// Stand-in for react-native-reanimated's package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package com.swmansion.reanimated;

import com.facebook.react.ReactPackage;

public class ReanimatedPackage implements ReactPackage {
}
