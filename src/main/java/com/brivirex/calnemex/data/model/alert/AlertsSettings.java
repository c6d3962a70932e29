/*
 * Maps five shared preference keys to and from the fields of a SafetyAlerts object. Reading fills
 * in defaults for values that were never saved, and saving writes all five values.
 */
package com.brivirex.calnemex.data.model.alert;

import android.content.Context;

import com.brivirex.calnemex.data.manager.preferences.SharedPrefsManager;
import com.brivirex.safety_library.InFlightSafety.SafetyAlerts;

/**
 * Reads and saves the alerts settings in the shared preferences
 */

public class AlertsSettings {

    /**
     * These strings are the stored preference names, so renaming one makes previously saved values
     * unreachable.
     */
    public static final String HEIGHT_ALERT_KEY = "HeightSeekKey";
    public static final String DISTANCE_ALERT_KEY = "DistanceSeekKey";
    public static final String HEIGHT_ENABLED_KEY = "HeightSwitchKey";
    public static final String DISTANCE_ENABLED_KEY = "DistanceSwitchKey";
    public static final String BOUNDS_ENABLED_KEY = "BoundsSwitchKey";

    private AlertsSettings() {
        // only static access
    }

    public static SafetyAlerts getSafetyAlertsFromPrefs(Context context) {
        // The alert height defaults to 50 and the distance to 100 when nothing is stored. The
        // bounds switch below defaults to true, while the height and distance switches take
        // getBooleanPref's own default.
        int alertHeight = SharedPrefsManager.getIntPref(context,HEIGHT_ALERT_KEY, 50);
        int alertDistance = SharedPrefsManager.getIntPref(context,DISTANCE_ALERT_KEY, 100);
        boolean heightAlertEnabled = SharedPrefsManager.getBooleanPref(context,HEIGHT_ENABLED_KEY);
        boolean distanceAlertEnabled = SharedPrefsManager.getBooleanPref(context,DISTANCE_ENABLED_KEY);
        boolean boundsAlertEnabled = SharedPrefsManager.getBooleanPref(context,BOUNDS_ENABLED_KEY, true);

        return new SafetyAlerts(alertHeight, alertDistance,
                heightAlertEnabled, distanceAlertEnabled, boundsAlertEnabled);
    }

    /**
     * Writes the five values one after another; if one write throws PrefSavingException, the later
     * ones are skipped and this method does not undo the earlier ones.
     */
    public static void saveSettings(Context context, int alertHeight, int alertDistance,
                                    boolean heightAlertEnabled, boolean distanceAlertEnabled,
                                    boolean boundsAlertEnabled) throws SharedPrefsManager.PrefSavingException {


        SharedPrefsManager.setPref(context, HEIGHT_ALERT_KEY, alertHeight);
        SharedPrefsManager.setPref(context, DISTANCE_ALERT_KEY, alertDistance);
        SharedPrefsManager.setPref(context, HEIGHT_ENABLED_KEY, heightAlertEnabled);
        SharedPrefsManager.setPref(context, DISTANCE_ENABLED_KEY, distanceAlertEnabled);
        SharedPrefsManager.setPref(context, BOUNDS_ENABLED_KEY, boundsAlertEnabled);
    }

}
