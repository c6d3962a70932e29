// Stand-in for react-native-fbsdk's package (Facebook login, a sign-in service): it gives no
// modules here.
package com.facebook.reactnative.androidsdk;

import com.facebook.CallbackManager;
import com.facebook.react.ReactPackage;

public class FBSDKPackage implements ReactPackage {
    public FBSDKPackage(CallbackManager callbackManager) {
    }
}
