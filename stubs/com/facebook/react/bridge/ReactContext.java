// Stand-in for React Native's ReactContext: the application context with the current activity and
// the JavaScript modules; here the only JavaScript module is the device-event emitter.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;

public class ReactContext extends ContextWrapper {
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter;

    protected ReactContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
        super(base);
        mEmitter = emitter;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        return (T) mEmitter;
    }
}
