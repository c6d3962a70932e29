/*
 * Runs FlightAreaSafety against hand-built hazard data placed in metres around the Fixtures
 * centre. setUp publishes one high- and one low-resolution data set through BehaviorSubjects, and
 * request turns the listener pair into a CompletableFuture each test can block on. The tests check
 * how the severity and price maps turn hazards into warnings, a state and a quote, the size and
 * availability limits, and how a request outside the loaded data waits for new data or fails when
 * the failure subject emits.
 */
package com.brivirex.safety_library.GeoSpatialSafety;

import static com.brivirex.safety_library.GeoSpatialSafety.FlightAreaSafety.AirspaceStates.*;
import static com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning.FlightAreaWarningType.*;
import static com.brivirex.safety_library.GeoSpatialSafety.Fixtures.*;
import static com.brivirex.safety_library.Warning.WarningSeverity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.PointHazard;
import com.brivirex.safety_library.Warning.WarningSeverity;
import com.brivirex.safety_library.utils.SafetyConfig;
import com.brivirex.skywatchutils.EmptySubject;
import com.brivirex.skywatchutils.StaticResourceContext;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FlightAreaSafetyTest {
    static final String OUTSIDE = "Outside area";
    /**
     * Maps each hazard type to the severity its warnings get;
     * severityMappingDecidesWarningsStateAndQuote shows that a type left out of the map gives no
     * warning.
     */
    static final Map<FlightAreaWarning.FlightAreaWarningType, WarningSeverity> SEVERITIES = severities(
            SCHOOL, YELLOW, HOSPITAL, RED, ROAD_LARGE, RED, ROAD_MEDIUM, YELLOW, ROAD_SMALL, YELLOW,
            AIRPORT_PRIMARY_AIRSPACE, GREY, HELIPORT_AIRSPACE, RED, FLIGHT_AREA_SIZE, YELLOW,
            NOT_IN_AREA_OF_AVAILABILITY, GREY);
    /**
     * GREY is priced highest, at 99; in these tests the quote is the price of the worst severity
     * found, e.g. RED's 20 in circleAnalysis.
     */
    static final Map<WarningSeverity, Double> PRICES = prices(GREEN, 10.0, YELLOW, 15.0, RED, 20.0, GREY, 99.0);

    HighResolutionAirspaceData high;
    LowResolutionAirspaceData low;
    BehaviorSubject<ManagableAirspaceData> highs, lows;
    PublishSubject<EmptySubject> failures = PublishSubject.create();
    FlightAreaSafety safety;

    static class Result {
        List<String> warnings = new ArrayList<>();
        FlightAreaSafety.AirspaceStates state;
        double quote;
        int mapped;
    }

    /**
     * Builds a map from alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and the unchecked casts fail only where a
     * value is read as the wrong type.
     */
    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> severities(Object... keysAndValues) {
        Map<K, V> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        return map;
    }

    static Map<WarningSeverity, Double> prices(Object... severitiesAndPrices) {
        return severities(severitiesAndPrices);
    }

    /**
     * wkt output begins with "POLYGON ", eight characters, so substring(8) leaves "((...))" and
     * wrapping gives "MULTIPOLYGON (((...)))": one box from 9 km south and west to 9 km north and
     * 1.5 km east.
     */
    static SafetyConfig config(Map<FlightAreaWarning.FlightAreaWarningType, WarningSeverity> severities,
                               Map<WarningSeverity, Double> prices) {
        // Insurance is available west of 1.5 km east of the centre.
        String availability = "MULTIPOLYGON (" + wkt(box(-9000, -9000, 9000, 1500)).substring(8) + ")";
        // OUTSIDE becomes the description of the out-of-area warning that areaOfAvailability looks
        // for.
        return new SafetyConfig(severities, prices, "http://127.0.0.1", availability, "Not here", OUTSIDE);
    }

    @Before
    public void setUp() throws Exception {
        StaticResourceContext.setContext(RuntimeEnvironment.getApplication());
        // High-resolution data covers 5 km: a heliport 3 km west, east-west roads 150 m south, 50
        // m north and 50 m south with size codes 2, 1 and 0, a school 100 m north and a hospital 1
        // km north.
        high = new HighResolutionAirspaceData(new GeoCircle(at(0, 0), 5000),
                new AirspacesDB(new ArrayList<>(Arrays.asList(new HeliportAirspace(hazard("heliport", "Pad", 0, -3000))))),
                new RoadsDB(new ArrayList<>(Arrays.asList(road(-150, 2), road(50, 1), road(-50, 0)))),
                new PointHazardsDB(new ArrayList<>(Arrays.asList(hazard("school", "Lincoln", 100, 0),
                        hazard("hospital", "General", 1000, 0)))));
        // Low-resolution data covers 20 km and holds one class D box 600 to 900 m east, 300 m
        // either side of the centre line.
        low = new LowResolutionAirspaceData(new GeoCircle(at(0, 0), 20000), new AirspacesDB(new ArrayList<>(
                Arrays.asList(new FAAAirspace(wkt(box(-300, 600, 300, 900)), "Oakland", "CLASS_D", 0)))));
        highs = BehaviorSubject.createDefault(high);
        lows = BehaviorSubject.createDefault(low);
        safety = new FlightAreaSafety(highs, lows, failures);
    }

    @SuppressWarnings("unchecked")
    CompletableFuture<Result> request(Object area, SafetyConfig config) {
        CompletableFuture<Result> future = new CompletableFuture<>();
        FlightAreaSafety.FlightAirspaceUpdateListener done = (warnings, overlapped, state, quote, id) -> {
            Result result = new Result();
            for (FlightAreaWarning w : warnings) result.warnings.add(w.getDescription() + " " + w.getSeverity());
            result.state = state;
            result.quote = quote;
            result.mapped = overlapped.size();
            future.complete(result);
        };
        FlightAreaSafety.FlightAirspaceUpdateErrorListener failed = (message, id) -> future.completeExceptionally(new Exception(message));
        if (area instanceof GeoCircle) safety.analyzeFlightAreaSafety((GeoCircle) area, done, failed, config);
        else safety.analyzeFlightAreaSafety((ArrayList<Location>) area, done, failed, config);
        return future;
    }

    Result analyze(Object area, SafetyConfig config) throws Exception {
        return request(area, config).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void circleAnalysis() throws Exception {
        // Within 200 m lie the school and all three roads; the hospital at 1 km and the heliport 3
        // km west are out of reach.
        Result result = analyze(new GeoCircle(at(0, 0), 200), config(SEVERITIES, PRICES));
        // One road warning for the large and medium roads; the small road isn't drawn.
        assertEquals(Arrays.asList("School nearby: Lincoln YELLOW", "Major road nearby RED"), result.warnings);
        assertEquals(HIGH_RISK_FLY_SPACE, result.state);
        assertEquals(20, result.quote, 0);
        assertEquals(3, result.mapped);
    }

    @Test
    public void mappedPointHazardsDifferByPlace() {
        // Same name and type with latitude and longitude swapped: the summed hash codes match.
        LatLng place = new LatLng(10.001, 10.002);
        assertNotEquals(new PointHazard("Lincoln", SCHOOL, place), new PointHazard("Lincoln", SCHOOL, new LatLng(10.002, 10.001)));
        assertEquals(new PointHazard("Lincoln", SCHOOL, place), new PointHazard("Lincoln", SCHOOL, new LatLng(10.001, 10.002)));
    }

    @Test
    public void polygonAnalysis() throws Exception {
        // The box spans 100 m either side of the centre line and 500 to 1000 m east: it meets the
        // roads 50 m north and south and the class D box, but not the school at 0 m east or the
        // road 150 m south. GREY outranks YELLOW, giving the not-flyable state and GREY's 99.
        Result result = analyze(box(-100, 500, 100, 1000), config(SEVERITIES, PRICES));
        assertEquals(Arrays.asList("Road nearby YELLOW", "Primary airspace: Oakland GREY"), result.warnings);
        assertEquals(SPACE_NOT_FLYABLE, result.state);
        assertEquals(99, result.quote, 0);
    }

    @Test
    public void severityMappingDecidesWarningsStateAndQuote() throws Exception {
        GeoCircle circle = new GeoCircle(at(0, 0), 200);
        Map<FlightAreaWarning.FlightAreaWarningType, WarningSeverity> quieter = new HashMap<>(SEVERITIES);
        // A GREEN school and an unmapped large road both drop out, leaving one YELLOW road
        // warning, a mid-risk state and YELLOW's 15.
        quieter.put(SCHOOL, GREEN);
        quieter.remove(ROAD_LARGE);
        Result result = analyze(circle, config(quieter, PRICES));
        assertEquals(Arrays.asList("Road nearby YELLOW"), result.warnings);
        assertEquals(MID_RISK_FLY_SPACE, result.state);
        assertEquals(15, result.quote, 0);

        result = analyze(circle, config(new HashMap<>(), PRICES));
        assertEquals(Arrays.asList(), result.warnings);
        assertEquals(SPACE_FLYABLE, result.state);
        assertEquals(10, result.quote, 0);

        // With RED unpriced, the quote is that of the worst priced severity present.
        assertEquals(15, analyze(circle, config(SEVERITIES, prices(GREEN, 10.0, YELLOW, 15.0))).quote, 0);

        // Two corners of a box are not a polygon, so the area is not defined and quoted at 99, the
        // GREY price.
        result = analyze(new ArrayList<>(box(0, 0, 10, 10).subList(0, 2)), config(SEVERITIES, PRICES));
        assertEquals(SPACE_NOT_DEFINED, result.state);
        assertEquals(99, result.quote, 0);
    }

    @Test
    public void areaSizeLimits() throws Exception {
        String large = "Planned area is too large YELLOW";
        SafetyConfig config = config(SEVERITIES, PRICES);
        // For circles the size limit falls between 402 and 403 m of radius.
        assertFalse(analyze(new GeoCircle(at(0, 0), 402), config).warnings.contains(large));
        assertTrue(analyze(new GeoCircle(at(0, 0), 403), config).warnings.contains(large));
        // 700 m square: 490,000 m2; 740 m square: 547,600 m2; the limit is 517,998 m2.
        assertFalse(analyze(box(-350, -350, 350, 350), config).warnings.contains(large));
        assertTrue(analyze(box(-370, -370, 370, 370), config).warnings.contains(large));
    }

    @Test
    public void areaOfAvailability() throws Exception {
        String outside = OUTSIDE + " GREY";
        SafetyConfig config = config(SEVERITIES, PRICES);
        // Availability ends 1.5 km east: a 200 m circle 1250 m east reaches 1450 m and stays
        // inside, one 1400 m east reaches 1600 m and is not flyable; the two boxes show the same
        // for polygons.
        assertFalse(analyze(new GeoCircle(at(0, 1250), 200), config).warnings.contains(outside));
        Result result = analyze(new GeoCircle(at(0, 1400), 200), config);
        assertTrue(result.warnings.contains(outside));
        assertEquals(SPACE_NOT_FLYABLE, result.state);
        assertTrue(analyze(box(-100, 1400, 100, 1600), config).warnings.contains(outside));
        assertFalse(analyze(box(-100, 1200, 100, 1400), config).warnings.contains(outside));
    }

    @Test
    public void requestWaitsForDataThatCoversIt() throws Exception {
        // 6 km west lies outside the 5 km high-resolution data, so the request is parked.
        CompletableFuture<Result> future = request(new GeoCircle(at(0, -6000), 200), config(SEVERITIES, PRICES));
        // Same databases centred 6 km west, so the parked circle lies inside the new coverage.
        HighResolutionAirspaceData moved = new HighResolutionAirspaceData(new GeoCircle(at(0, -6000), 5000),
                high.mPointHazardAirspacesDB, high.mRoadsDB, high.mPointHazardsDB);
        Thread.sleep(300);
        assertFalse(future.isDone());
        // The data is published again on every pass, up to 100 passes of 50 ms, idling the main
        // looper so posted listener calls run.
        for (int i = 0; i < 100 && !future.isDone(); i++) {
            highs.onNext(moved);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // At 6 km west the circle meets neither the roads, which end 2 km west, nor the heliport 3
        // km west, so the area is flyable.
        assertEquals(SPACE_FLYABLE, future.get(10, TimeUnit.SECONDS).state);

        // A parked request fails when the data fails to update.
        future = request(new GeoCircle(at(0, 9000), 200), config(SEVERITIES, PRICES));
        // 9 km north lies outside the loaded data, so this request also waits; each pass emits a
        // failure until the future completes.
        for (int i = 0; i < 100 && !future.isDone(); i++) {
            failures.onNext(EmptySubject.INSTANCE);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        try {
            future.get(10, TimeUnit.SECONDS);
            fail();
        } catch (ExecutionException e) {
            assertEquals("Airspace failed to update", e.getCause().getMessage());
        }
    }
}
