// Stand-in for React Native's core package (com.facebook.react.shell.MainReactPackage): its modules
// serve the JS bundle, which is not here, so it gives none.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
