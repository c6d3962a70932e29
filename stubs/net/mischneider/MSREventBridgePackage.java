// Stand-in for react-native-event-bridge's package (net.mischneider): its events go out through
// MSREventBridgeModule.emitEventForActivity, so it registers nothing here.
package net.mischneider;

import com.facebook.react.ReactPackage;

public class MSREventBridgePackage implements ReactPackage {
}
