// Stand-in for SoLoader, which prepares React Native's native libraries: there are none to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
