// Stand-in for the AppsFlyer SDK's AppsFlyerLib (attribution service, not rebuilt), with only the
// members that AppsFlyerLib$3 uses, under the SDK's own names: the registered listener, a save into
// the app's preferences, and the passing on of attribution data to the listener.
package com.appsflyer;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Map;

public class AppsFlyerLib {
    static AppsFlyerConversionListener ˏॱ;

    static void access$47600(Map map) {
        if (ˏॱ != null) {
            ˏॱ.onAppOpenAttribution(map);
        }
    }

    static void access$38400(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
