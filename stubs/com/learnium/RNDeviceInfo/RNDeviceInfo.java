// Stand-in for react-native-device-info's package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package com.learnium.RNDeviceInfo;

import com.facebook.react.ReactPackage;

public class RNDeviceInfo implements ReactPackage {
}
