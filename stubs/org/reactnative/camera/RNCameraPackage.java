// Stand-in for react-native-camera's package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package org.reactnative.camera;

import com.facebook.react.ReactPackage;

public class RNCameraPackage implements ReactPackage {
}
