// Stand-in for React Native's ReactInstanceManager: creates the ReactApplicationContext with every
// package's native modules and view managers, tells the ReactInstanceEventListeners when it is
// ready, and follows the host activity's life cycle.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final List<ReactInstanceEventListener> mListeners = new CopyOnWriteArrayList<>();
    private ReactApplicationContext mCurrentReactContext;
    private boolean mCreateRequested;
    private Activity mCurrentActivity;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /**
     * As the JS bundle would, the context comes up once the host activity has resumed: then it is
     * made, with every package's native modules and view managers, and the listeners are told.
     */
    public void createReactContextInBackground() {
        mCreateRequested = true;
        createWhenResumed();
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.setCurrentActivity(activity);
        }
        createWhenResumed();
    }

    private void createWhenResumed() {
        if (!mCreateRequested || mCurrentActivity == null || mCurrentReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        context.setCurrentActivity(mCurrentActivity);
        mCurrentReactContext = context;
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.nativeModules.put(module.getName(), module);
            }
            for (ViewManager viewManager : reactPackage.createViewManagers(context)) {
                context.viewManagers.put(viewManager.getName(), viewManager);
            }
        }
        for (ReactInstanceEventListener listener : mListeners) {
            listener.onReactContextInitialized(context);
        }
    }

    public void onHostDestroy(Activity activity) {
        if (mCurrentActivity == activity) {
            onHostResume(null);
        }
    }
}
