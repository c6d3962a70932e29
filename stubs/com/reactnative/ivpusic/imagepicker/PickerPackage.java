// Stand-in for react-native-image-crop-picker's package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package com.reactnative.ivpusic.imagepicker;

import com.facebook.react.ReactPackage;

public class PickerPackage implements ReactPackage {
}
