// Stand-in for react-native-event-bridge's module (net.mischneider): emits an activity's event to
// JavaScript through the current React context's device-event emitter.
package net.mischneider;

import android.app.Activity;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class MSREventBridgeModule {
    public static void emitEventForActivity(Activity activity,
                                            MSREventBridgeInstanceManagerProvider provider,
                                            String name,
                                            WritableMap info) {
        provider.getEventBridgeReactInstanceManager().getCurrentReactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(name, info);
    }
}
