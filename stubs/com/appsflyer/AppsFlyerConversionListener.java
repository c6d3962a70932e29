// Stand-in for the AppsFlyer SDK's AppsFlyerConversionListener (attribution service, not rebuilt):
// the app's listener for attribution data.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onAppOpenAttribution(Map<String, String> attribution);

    void onAttributionFailure(String error);
}
