// Stand-in for the recording SDK's React Native package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package com.smartlook.sdk;

import com.facebook.react.ReactPackage;

public class RNSmartlookPackage implements ReactPackage {
}
