/*
 * Reads the alert defaults from preferences, saves new alert settings, and feeds the reloaded
 * settings into an InFlightSafety anchored at a take-off point; findWarnings on one drone state
 * then shows which of the saved settings take effect.
 */
package com.brivirex.calnemex.data.model.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LocationUtilsKt;
import com.brivirex.safety_library.InFlightSafety.DroneStateStruct;
import com.brivirex.safety_library.InFlightSafety.InFlightSafety;
import com.brivirex.safety_library.InFlightSafety.SafetyAlerts;
import com.brivirex.safety_library.Warning;
import com.brivirex.skywatchutils.StaticResourceContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AlertsSettingsTest {
    /** The alert settings saved in preferences decide which in-flight warnings a drone state raises. */
    @Test
    public void savedSettingsDriveInFlightWarnings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The library-wide context is set before the first preferences read.
        StaticResourceContext.setContext(app);
        SafetyAlerts defaults = AlertsSettings.getSafetyAlertsFromPrefs(app);
        // Defaults expected before anything is saved: alert height 50, height alert off, bounds
        // alert on.
        assertTrue(defaults.getAlertHeight() == 50 && !defaults.isHeightEnabled() && defaults.isBoundsEnabled());

        AlertsSettings.saveSettings(app, 30, 200, true, false, true);
        Location takeOff = LocationUtilsKt.getLocation(40.0, -75.0);
        InFlightSafety safety = new InFlightSafety(takeOff, 100f, AlertsSettings.getSafetyAlertsFromPrefs(app));
        safety.setTakeOffPoint(takeOff);
        // about 330 m north of the take-off point, 35 m up
        List<Warning> warnings = safety.findWarnings(new DroneStateStruct(0, 0, 100, 0, 0, 0, 0f, 40.003, -75.0, 35, 0, true, true,
                0, 0, 0, 0, 0, 0, 0, 0, 0L, false, false, 0, "", 0, 0, 0, 0, new Integer[0], 0f, 0f, 0f));
        // Latitude 40.003 against 40.0 is 0.003 degrees, roughly 333 m north, at 35 m of height;
        // the list is compared in order, so ALTITUDE must come before OUT_OF_BOUNDS and no other
        // warning may appear.
        assertEquals(List.of(Warning.WarningType.ALTITUDE, Warning.WarningType.OUT_OF_BOUNDS),
                warnings.stream().map(Warning::getType).collect(Collectors.toList()));
    }
}
