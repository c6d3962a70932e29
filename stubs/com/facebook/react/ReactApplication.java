// Stand-in for React Native's ReactApplication (React Native runtime, which hosts the JS bundle
// and cannot run on the JVM): the application that owns the ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
