// Stand-in for react-native-appsflyer's package (AppsFlyer), whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package com.appsflyer.reactnative;

import com.facebook.react.ReactPackage;

public class RNAppsFlyerPackage implements ReactPackage {
}
