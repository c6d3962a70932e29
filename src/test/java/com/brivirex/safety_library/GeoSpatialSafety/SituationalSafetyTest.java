/*
 * Each test points CommunicatorSingleton at a local stub hazard server, asks SituationalSafety for
 * high- or low-resolution data over a circle around CENTER, and polls the main looper until a
 * listener fills an AtomicReference. The tests check the decoded hazards, that a too-large radius
 * and a truncated compressed payload reach the error listener with their messages, and that the
 * downloaded data drives FlightAreaSafety to the expected warnings, state and quote.
 */
package com.brivirex.safety_library.GeoSpatialSafety;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivirex.galmevel_server_communication.CommunicatorSingleton;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning.FlightAreaWarningType;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng;
import com.brivirex.safety_library.Warning.WarningSeverity;
import com.brivirex.safety_library.utils.SafetyConfig;
import com.brivirex.skywatchutils.StaticResourceContext;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import servers.HazardServer;

/** Hazard download from the example data of stubs/servers/hazards.json, centred by Millbrook Regional's airspace. */
@RunWith(RobolectricTestRunner.class)
public class SituationalSafetyTest {
    private static final LatLng CENTER = new LatLng(40.005, -75.005);
    /**
     * Kept so the last test's SafetyConfig can name the same server.
     */
    private String mServerUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port; the returned URL is passed as both of init's
        // server URLs.
        mServerUrl = HazardServer.start(0, "stubs/servers/hazards.json");
        CommunicatorSingleton.getCommunicator().init(RuntimeEnvironment.getApplication(), mServerUrl, mServerUrl);
    }

    @After
    public void stopServer() {
        HazardServer.stop();
    }

    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Up to 3000 passes of 10 ms, about 30 s, each idling the main looper so posted callbacks
        // run; if nothing arrives the result is null.
        for (int i = 0; i < 3000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /** The downloaded data, or the error listener's message. */
    private static Object download(boolean highResolution, double radiusMeters) throws InterruptedException {
        // Success and error listeners store into the same reference, so callers tell data from a
        // message by its type; a cast at the call site fails if the download reported an error.
        AtomicReference<Object> result = new AtomicReference<>();
        GeoCircle circle = new GeoCircle(CENTER, radiusMeters);
        if (highResolution) {
            // The error listener also receives the circle, which is ignored here.
            SituationalSafety.getHighResolutionHazards(result::set, (message, c) -> result.set(message), circle);
        } else {
            SituationalSafety.getLowResolutionHazards(result::set, (message, c) -> result.set(message), circle);
        }
        return await(result);
    }

    @Test
    public void downloadsHazardsWithinRequestedCircle() throws Exception {
        HighResolutionAirspaceData high = (HighResolutionAirspaceData) download(true, 7000);
        Map<String, FlightAreaWarningType> points = new TreeMap<>();
        for (SituationalSafety.PointHazard hazard : high.mPointHazardsDB.getAll()) points.put(hazard.getName(), hazard.getHazardType());
        assertEquals("{County Medevac Heliport=HELIPORT, Oak Lane School=SCHOOL, St. Elm Hospital=HOSPITAL}", points.toString());
        // one large road of three points: two segments
        assertEquals(2, high.mRoadsDB.getAll().size());
        // Index 1 is the second of the two segments; its end must lie at longitude -74.98.
        assertEquals(FlightAreaWarningType.ROAD_LARGE, high.mRoadsDB.getAll().get(1).getHazardType());
        assertEquals(-74.98, high.mRoadsDB.getAll().get(1).getEnd().getLongitude(), 1e-9);
        assertEquals("County Medevac Heliport", high.mPointHazardAirspacesDB.getAll().get(0).getName());
        assertEquals(1, high.mPointHazardAirspacesDB.getAll().size());

        // Low-resolution airspaces are fetched over a 70 km radius, ten times the high-resolution
        // one.
        LowResolutionAirspaceData low = (LowResolutionAirspaceData) download(false, 70000);
        Map<String, FlightAreaWarningType> airspaces = new TreeMap<>();
        for (Airspace airspace : low.mAirspaceDB.getAll()) airspaces.put(airspace.getName(), airspace.getType());
        assertEquals("{Eastfield shelf=AIRPORT_SECONDARY_AIRSPACE, Millbrook Regional=AIRPORT_PRIMARY_AIRSPACE}", airspaces.toString());
    }

    /** A server error, and data that can't be decoded, reach the error listener. */
    @Test
    public void serverErrorReachesErrorListenerWithItsMessage() throws Exception {
        // 8000 m is over the server's 7000 m limit, so the request fails and the message names
        // that limit.
        Object message = download(true, 8000);
        assertTrue(String.valueOf(message), String.valueOf(message).endsWith("(at most 7000 m)"));

        // data that ends after the zlib header
        HttpServer truncated = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets status 200 with a fixed JSON body, so the failure comes from
        // decompressing the data field, not from HTTP.
        truncated.createContext("/", exchange -> {
            byte[] body = "{\"data\":\"eJw=\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        truncated.start();
        String url = "http://127.0.0.1:" + truncated.getAddress().getPort();
        // Re-points the communicator at the truncated server; each test's @Before sets it back to
        // a fresh stub.
        CommunicatorSingleton.getCommunicator().init(RuntimeEnvironment.getApplication(), url, url);
        try {
            message = download(true, 7000);
            assertTrue(String.valueOf(message), String.valueOf(message).endsWith("DataFormatException: Compressed data ends early"));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            truncated.stop(0);
        }
    }

    @Test
    public void downloadedDataGivesWarningsNearHospitalInsideAirportAirspace() throws Exception {
        StaticResourceContext.setContext(RuntimeEnvironment.getApplication());
        // The two downloads become the initial data; the failure subject never emits here.
        FlightAreaSafety safety = new FlightAreaSafety(BehaviorSubject.createDefault((ManagableAirspaceData) download(true, 7000)),
                BehaviorSubject.createDefault((ManagableAirspaceData) download(false, 70000)), PublishSubject.create());
        // Only hospital, primary airspace, large road and school are mapped, with YELLOW priced 5
        // and RED 12.
        SafetyConfig config = new SafetyConfig(
                Map.of(FlightAreaWarningType.HOSPITAL, WarningSeverity.YELLOW, FlightAreaWarningType.AIRPORT_PRIMARY_AIRSPACE, WarningSeverity.RED,
                        FlightAreaWarningType.ROAD_LARGE, WarningSeverity.YELLOW, FlightAreaWarningType.SCHOOL, WarningSeverity.YELLOW),
                Map.of(WarningSeverity.YELLOW, 5.0, WarningSeverity.RED, 12.0), mServerUrl, "", "", "");
        AtomicReference<Object[]> result = new AtomicReference<>();
        // 300 m around a point 190 m from St. Elm Hospital, inside Millbrook Regional's class D
        safety.analyzeFlightAreaSafety(new GeoCircle(CENTER, 300),
                (warnings, overlapped, state, quote, id) -> result.set(new Object[] {warnings, state, quote}),
                (message, id) -> result.set(new Object[] {message}), config);
        // On error the array holds just the message, so the cast that follows fails.
        Object[] answer = await(result);
        List<String> descriptions = new ArrayList<>();
        for (FlightAreaWarning warning : (List<FlightAreaWarning>) answer[0]) descriptions.add(warning.getHazardType() + " " + warning.getDescription());
        assertEquals(2, descriptions.size());
        // Only the type prefix and the hospital's name at the end are fixed; the text between is
        // not checked.
        assertTrue(descriptions.toString(), descriptions.get(0).startsWith("HOSPITAL ") && descriptions.get(0).endsWith(": St. Elm Hospital"));
        assertEquals("AIRPORT_PRIMARY_AIRSPACE Primary airspace: Millbrook Regional", descriptions.get(1));
        // The RED primary airspace outranks the YELLOW hospital, giving the high-risk state and
        // RED's price of 12.
        assertEquals(FlightAreaSafety.AirspaceStates.HIGH_RISK_FLY_SPACE, answer[1]);
        assertEquals(12.0, (Double) answer[2], 0);
    }
}
