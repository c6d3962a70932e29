// Stand-in for react-native-event-bridge (net.mischneider): what gives the bridge its
// ReactInstanceManager.
package net.mischneider;

import com.facebook.react.ReactInstanceManager;

public interface MSREventBridgeInstanceManagerProvider {
    ReactInstanceManager getEventBridgeReactInstanceManager();
}
