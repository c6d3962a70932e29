/*
 * Drives InFlightSafety with drone states placed by Fixtures.at at north and east offsets and an
 * altitude. It compares the texts of the warnings found, in order, with expected lists, and
 * requires every warning to be red. One test uses a circular zone with a take-off point; the other
 * uses polygon zones from Fixtures.box.
 */
package com.brivirex.safety_library.InFlightSafety;

import static com.brivirex.safety_library.GeoSpatialSafety.Fixtures.*;
import static org.junit.Assert.assertEquals;

import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng;
import com.brivirex.safety_library.Warning;
import com.brivirex.skywatchutils.StaticResourceContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InFlightSafetyTest {
    /**
     * The expected warning texts, which are compared exactly.
     */
    static final String HIGH = "Altitude too high", FAR = "Too far from take-off point", OUT = "Out of the planned area";

    @Before
    public void setUp() {
        // Gives StaticResourceContext Robolectric's application before each test builds
        // InFlightSafety.
        StaticResourceContext.setContext(RuntimeEnvironment.getApplication());
    }

    static List<String> warnings(InFlightSafety safety, double north, double east, double altitude) {
        LatLng l = at(north, east);
        // Only the latitude, longitude and altitude change from call to call; every other field is
        // fixed.
        DroneStateStruct state = new DroneStateStruct(0, 0, 80, 0, 0, 0, 20, l.getLatitude(), l.getLongitude(), altitude,
                0, true, true, 0, 0, 0, 5, 10, 0, 0, 0, 0, false, false, 0, "", 0, 0, 0, 0, new Integer[0], 0, 0, 0);
        List<String> texts = new ArrayList<>();
        for (Warning w : safety.findWarnings(state)) {
            // A warning with the right text but another severity still fails here.
            assertEquals(Warning.WarningSeverity.RED, w.getSeverity());
            texts.add(w.getWarningText());
        }
        return texts;
    }

    @Test
    public void circleZoneWarnsOfAltitudeDistanceAndBounds() {
        InFlightSafety safety = new InFlightSafety(at(0, 0), 200, new SafetyAlerts(40, 100, true, true, true));
        safety.setTakeOffPoint(at(0, 0));
        // About 71 from take-off, within the limit of 100, and at exactly the 40 altitude limit,
        // which the test treats as allowed.
        assertEquals(Arrays.asList(), warnings(safety, 50, 50, 40));
        // 150 north passes the distance limit of 100 but stays inside the 200 radius, and 41 is
        // one over the altitude limit.
        assertEquals(Arrays.asList(HIGH, FAR), warnings(safety, 150, 0, 41));
        // 250 east passes both the distance limit and the radius, and the order expected is FAR
        // before OUT.
        assertEquals(Arrays.asList(FAR, OUT), warnings(safety, 0, 250, 30));

        InFlightSafety quiet = new InFlightSafety(at(0, 0), 200, new SafetyAlerts(40, 100, false, false, false));
        quiet.setTakeOffPoint(at(0, 0));
        // With all three flags false, no warning appears, though altitude, distance and zone are
        // all broken.
        assertEquals(Arrays.asList(), warnings(quiet, 0, 250, 41));
    }

    @Test
    public void polygonZoneWarnsWhenOutside() {
        // A distance limit of 1000 keeps these positions clear of the distance warning, so only
        // the zone check can fire.
        InFlightSafety safety = new InFlightSafety(box(-100, -300, 100, 300), new SafetyAlerts(40, 1000, true, true, true));
        assertEquals(Arrays.asList(), warnings(safety, 90, 250, 10));
        assertEquals(Arrays.asList(OUT), warnings(safety, 150, 0, 10));

        // Two vertices make no area, so no place lies inside the zone.
        InFlightSafety line = new InFlightSafety(new ArrayList<>(box(-100, -300, 100, 300).subList(0, 2)),
                new SafetyAlerts(40, 1000, true, true, true));
        assertEquals(Arrays.asList(OUT), warnings(line, -100, 0, 10));
    }
}
