// Stand-in for React Native Firebase's messaging package, whose modules serve the JS bundle,
// which is not here: a React package with no modules or views.
package io.invertase.firebase.messaging;

import com.facebook.react.ReactPackage;

public class ReactNativeFirebaseMessagingPackage implements ReactPackage {
}
