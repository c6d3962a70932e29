// Stand-in for react-native-vector-icons' package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package com.oblador.vectoricons;

import com.facebook.react.ReactPackage;

public class VectorIconsPackage implements ReactPackage {
}
