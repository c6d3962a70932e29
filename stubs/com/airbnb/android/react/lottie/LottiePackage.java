// Stand-in for lottie-react-native's package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package com.airbnb.android.react.lottie;

import com.facebook.react.ReactPackage;

public class LottiePackage implements ReactPackage {
}
