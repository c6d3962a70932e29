// Stand-in for react-native-linear-gradient's package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;

public class LinearGradientPackage implements ReactPackage {
}
