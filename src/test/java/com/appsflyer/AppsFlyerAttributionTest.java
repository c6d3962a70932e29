/*
 * Checks an attribution callback against a stub listener placed in AppsFlyerLib's static field.
 * After the callback is given a map, the listener must have received that map merged over the
 * starting one. The merged map must also be saved in the default shared preferences as JSON. A
 * failure string given afterwards must reach the listener in order after the map.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerAttributionTest {
    @After
    public void removeListener() {
        // The static listener outlives each test, so it is cleared after every run.
        AppsFlyerLib.ˏॱ = null;
    }

    /** AppsFlyerLib$3 merges the attribution it receives, saves it as JSON and passes it on; a failure is saved and reported. */
    @Test
    public void mergesSavesAndPassesOnAttribution() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Object> passedOn = new ArrayList<>();
        AppsFlyerLib.ˏॱ = new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> attribution) {
                // The map is copied into a new HashMap so the recorded value stays as received.
                passedOn.add(new HashMap<>(attribution));
            }

            @Override
            public void onAttributionFailure(String error) {
                passedOn.add(error);
            }
        };
        AppsFlyerLib$3 callback = new AppsFlyerLib$3(new AppsFlyerLib(),
                new HashMap<>(Map.of("media_source", "email", "campaign", "spring")), new WeakReference<>(context));
        callback.ॱ(Map.of("campaign", "summer", "link", "galmevel://redeem?abc"));
        // Merge trace: campaign "summer" replaces "spring", link is added and media_source "email"
        // is kept.
        Map<String, String> merged = Map.of("media_source", "email", "campaign", "summer", "link", "galmevel://redeem?abc");
        assertEquals(List.of(merged), passedOn);
        // The saved JSON is read back from the "deeplinkAttribution" key and turned into a map to
        // compare with the merged one.
        JSONObject saved = new JSONObject(PreferenceManager.getDefaultSharedPreferences(context).getString("deeplinkAttribution", null));
        Map<String, Object> savedMap = new HashMap<>();
        saved.keys().forEachRemaining(key -> savedMap.put(key, saved.opt(key)));
        assertEquals(merged, savedMap);

        callback.ˋ("timed out");
        // The failure string follows the merged map, so both calls go to the same listener in
        // order.
        assertEquals(List.of(merged, "timed out"), passedOn);
    }
}
