// Stand-in for React Native's ReactApplicationContext: the context the packages' modules and view
// managers are created with; it holds them by the names JavaScript uses.
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReactApplicationContext extends ReactContext {
    public final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    public final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext(), new DeviceEventManagerModule.ReceivedEvents());
    }
}
