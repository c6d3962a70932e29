package com.brivirex.calnemex.data.model.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.brivirex.calnemex.MapTestHost;
import com.brivirex.calnemex.ui.historyMap.HistoryMapFragment;
import com.brivirex.calnemex.utils.AirspaceBundlerKt;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning.FlightAreaWarningType;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.PolygonHazard;
import com.brivirex.skywatchutils.GeoJsonUtilsKt;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

public class HistoryMapFragmentTest extends MapTestHost {
    /** setAirspace draws the insured circle, the flown path and the hazards around, and reports the area's quote. */
    @Test
    public void drawsAirspaceAndPathAndReportsQuote() throws Exception {
        // as in a new process where the history screen opens first: no marker art made yet
        MarkerDrawerUtil.INSTANCE.mMarkerIconBitmaps.clear();
        HistoryMapFragment fragment = host(new HistoryMapFragment());
        AtomicReference<Double> quote = new AtomicReference<>(0.0);
        fragment.setAreaAnalyzedCallback(value -> {
            quote.set(value);
            return Unit.INSTANCE;
        });
        GoogleMap map = mapOf(fragment);
        fragment.setAirspace(AirspaceBundlerKt.createAirspaceBundle(
                        "{\"type\":\"Feature\",\"properties\":{\"Radius\":400},\"geometry\":{\"type\":\"Point\",\"coordinates\":[-75.005,40.005]}}"),
                GeoJsonUtilsKt.parseLineString(
                        "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-75.006,40.004],[-75.004,40.006]]}}"));

        waitUntil(() -> quote.get() > 0 && !map.getMarkers().isEmpty());
        assertEquals(30.0, quote.get(), 0);
        assertEquals(400, map.getCircles().get(0).getRadius(), 0);
        assertTrue(near(map.getCameraPosition().target, HOME));
        assertTrue(map.getPolylines().stream().anyMatch(line -> line.getPoints().equals(List.of(new LatLng(40.004, -75.006), new LatLng(40.006, -75.004)))));
        assertTrue(near(map.getMarkers().get(0).getPosition(), new LatLng(40.0065, -75.006)));
    }

    /** A TFR removed and drawn again, while its hatch lines are being made or once they are shown, has one set of lines, the first shown. */
    @Test
    public void redrawnAirspaceHasOneSetOfHatchLines() throws Exception {
        GoogleMap map = mapOf(host(new HistoryMapFragment()));
        MapAirspace tfr = new MapAirspace(map, new PolygonHazard("Stadium TFR", FlightAreaWarningType.TFR, (Polygon) new WKTReader().read(
                "POLYGON((-75.004 39.995, -74.99 39.995, -74.99 40.015, -75.004 40.015, -75.004 39.995))")));
        tfr.drawAirspace();
        tfr.removeAirspaceDrawing();
        tfr.drawAirspace();
        waitForHatchLines();
        assertEquals(tfr.mLines.size(), map.getPolylines().size());

        tfr.removeAirspaceDrawing();
        tfr.drawAirspace();
        waitForHatchLines();
        assertTrue(tfr.mLines.get(0).isVisible());
    }

    /** Lines are made on AsyncTask's serial executor and added on the main thread. */
    private static void waitForHatchLines() throws InterruptedException {
        CountDownLatch made = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(made::countDown);
        made.await();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
