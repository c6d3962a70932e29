/*
 * Implements the two callbacks of q.e. On success it merges the received values into the map it
 * was given, stores the merged map through ˎ, and passes it to AppsFlyerLib. On error it stores
 * the unmerged map and reports the error only when AppsFlyerLib.ˏॱ is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements q.e {
    private AppsFlyerLib ˋ;
    private Map ॱ;
    private WeakReference ˊ;

    AppsFlyerLib$3(AppsFlyerLib lib, Map map, WeakReference reference) {
        this.ˋ = lib;
        this.ॱ = map;
        this.ˊ = reference;
    }

    @Override
    public final void ॱ(Map<String, String> map) {
        // Incoming entries overwrite existing ones that have the same key.
        for (String key : map.keySet()) {
            this.ॱ.put(key, map.get(key));
        }

        this.ˎ(this.ॱ);
        AppsFlyerLib.access$47600(this.ॱ);
    }

    @Override
    public final void ˋ(String error) {
        if (AppsFlyerLib.ˏॱ != null) {
            this.ˎ(this.ॱ);
            AppsFlyerLib.ˏॱ.onAttributionFailure(error);
        }

    }

    // Saves the attribution data as JSON under "deeplinkAttribution" while the context is still alive.
    private void ˎ(Map<String, String> map) {
        if (this.ˊ.get() != null) {
            String json = (new JSONObject(map)).toString();
            AppsFlyerLib.access$38400((Context)this.ˊ.get(), "deeplinkAttribution", json);
        }

    }
}
