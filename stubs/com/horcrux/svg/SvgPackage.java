// Stand-in for react-native-svg's package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package com.horcrux.svg;

import com.facebook.react.ReactPackage;

public class SvgPackage implements ReactPackage {
}
