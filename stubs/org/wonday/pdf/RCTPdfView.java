// Stand-in for react-native-pdf's package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package org.wonday.pdf;

import com.facebook.react.ReactPackage;

public class RCTPdfView implements ReactPackage {
}
