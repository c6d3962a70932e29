/*
 * Drives the flight planner map screen end to end on the activity that MapTestHost sets up. It
 * covers centring on the device fix, drawing and dragging a polygon, and choosing a circle. It
 * also covers hazards, warnings, weather and price, restoring saved state, and handing the planned
 * area on as GeoJSON. @Before opens a fresh planner and finds its GoogleMap. The tests then drive
 * the map with clicks and drags and poll with waitUntil, because the screen's data arrives later
 * from the local hazard and weather servers. The helpers share the fragment and map fields, which
 * fliesDrawnPolygon replaces after restoring.
 */
package com.brivirex.calnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brivirex.calnemex.data.manager.map.AirspaceDataCacheManager;
import com.brivirex.calnemex.ui.preflight.FlightPlannerMapFragment;
import com.brivirex.calnemex.utils.AirspaceBundlerKt;
import com.brivirex.calnemex.utils.InsuranceBundlerKt;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.calnemex.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class FlightPlannerMapFragmentTest extends MapTestHost {
    /**
     * NORTH, SOUTH_EAST and SOUTH_WEST make a triangle around HOME (40.005, -75.005): one corner
     * 0.002 north, two corners 0.002 south and 0.003 east or west.
     */
    private static final LatLng NORTH = new LatLng(40.007, -75.005);
    private static final LatLng SOUTH_EAST = new LatLng(40.003, -75.002);
    private static final LatLng SOUTH_WEST = new LatLng(40.003, -75.008);
    private FlightPlannerMapFragment fragment;
    private GoogleMap map;
    /**
     * Holds the JSON given to the flight callback; fly clears it first so an earlier value cannot
     * end the wait.
     */
    private final AtomicReference<String> flown = new AtomicReference<>();

    @Before
    public void openPlanner() {
        fragment = host(new FlightPlannerMapFragment());
        map = mapOf(fragment);
    }

    private View view(int id) {
        return fragment.getView().findViewById(id);
    }

    private String priceShown() {
        // The price is shown only once the summary is visible, which happens after the area's
        // analysis.
        waitUntil(() -> view(R.id.summary_description).getVisibility() == View.VISIBLE);
        return ((TextView) view(R.id.summary_description)).getText().toString();
    }

    private void drawPolygon() {
        waitUntil(() -> near(map.getCameraPosition().target, HOME));
        // Enters polygon mode; each map click after it adds a vertex.
        view(R.id.btn_create_polygon).performClick();
        map.clickMap(NORTH);
        map.clickMap(SOUTH_EAST);
        map.clickMap(SOUTH_WEST);
    }

    private List<Marker> vertices() {
        // Only draggable markers count as vertices, so hazard markers on the same map are left
        // out.
        return map.getMarkers().stream().filter(Marker::isDraggable).collect(Collectors.toList());
    }

    private JSONObject fly() throws Exception {
        flown.set(null);
        fragment.setFlightPlannedCallback(flown::set);
        // Fly does nothing until the area's analysis has defined its state
        waitUntil(() -> view(R.id.start_flight_button).performClick() && flown.get() != null);
        return new JSONObject(flown.get());
    }

    /** Centred on the device at start, recentred on request, and the map type chosen. */
    @Test
    public void centersOnDeviceLocation() {
        waitUntil(() -> near(map.getCameraPosition().target, HOME));
        // The first centring uses zoom 15.
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        assertTrue(map.isMyLocationEnabled());

        // Moves the camera away so the centre button has something to undo.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(40.1, -75.1), 12f)));
        view(R.id.center_map_button).performClick();
        waitUntil(() -> near(map.getCameraPosition().target, HOME));

        view(R.id.map_layer_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    /** The largest circle of the dialog becomes the flight area. */
    @Test
    public void choosesCircle() throws Exception {
        // Waits for the first analysis before opening the circle dialog.
        priceShown();
        view(R.id.choose_circle).performClick();
        // The dialog fragment under the tag "circles" appears later, so it is polled for.
        waitUntil(() -> activity.getFragmentManager().findFragmentByTag("circles") != null);
        android.app.Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("circles")).getDialog();
        assertEquals("800 Meters", ((TextView) dialog.findViewById(R.id.large_radius_text)).getText().toString());
        dialog.findViewById(R.id.large_radius_image).performClick();

        // The choose_circle icon switches to its selected image once a circle is picked.
        assertEquals(R.drawable.selected_circles, shadowOf(((ImageView) view(R.id.choose_circle)).getDrawable()).getCreatedFromResId());
        priceShown();
        // The radius of 800 in the feature's properties matches the "800 Meters" label.
        assertEquals(800, fly().getJSONObject("properties").getDouble("Radius"), 0);
    }

    /** Three map clicks draw a polygon (with a midpoint on each side), and a vertex is dragged. */
    @Test
    public void drawsAndDragsPolygon() {
        drawPolygon();
        // Three clicks make 6 draggable markers: 3 corners plus 3 side midpoints.
        assertEquals(6, vertices().size());
        // The last polygon is the drawn one; analysis polygons already on the map come before it.
        assertEquals(6, map.getPolygons().get(map.getPolygons().size() - 1).getPoints().size());
        assertEquals(View.GONE, view(R.id.flight_zone_image).getVisibility());
        waitUntil(() -> view(R.id.on_boarding_next).getVisibility() == View.VISIBLE);

        LatLng dragged = new LatLng(40.008, -75.005);
        // vertices().get(0) is the NORTH corner; moving it 0.001 further north keeps the outline
        // from crossing itself.
        map.dragMarker(vertices().get(0), dragged);
        assertTrue(map.getPolygons().get(map.getPolygons().size() - 1).getPoints().contains(dragged));
        waitUntil(() -> view(R.id.on_boarding_next).getVisibility() != View.VISIBLE);
        // $ 30.00/Hr is the RED rate of 30.0 from MapTestHost with its "$" symbol.
        assertEquals("$  30.00/Hr", priceShown());
    }

    /** A tap on a hazard marker counts as a tap on the map at its position. */
    @Test
    public void hazardMarkerTapAddsVertex() {
        // The hospital's position in the hazard data.
        LatLng hospital = new LatLng(40.0065, -75.006);
        waitUntil(() -> map.getMarkers().stream().anyMatch(m -> near(m.getPosition(), hospital)));
        Marker marker = map.getMarkers().stream().filter(m -> near(m.getPosition(), hospital)).findFirst().get();
        view(R.id.btn_create_polygon).performClick();
        // Tapping the hospital marker in polygon mode adds one vertex exactly at its position.
        map.clickMarker(marker);
        assertEquals(1, vertices().size());
        assertEquals(marker.getPosition(), vertices().get(0).getPosition());
    }

    /** A drag that makes the polygon cross itself snaps back. */
    @Test
    public void illegalDragSnapsBack() {
        drawPolygon();
        Marker north = vertices().get(0);
        List<LatLng> before = map.getPolygons().get(map.getPolygons().size() - 1).getPoints();
        // Latitude 40.0 lies south of the 40.003 base of the two other corners.
        map.dragMarker(north, new LatLng(40.0, -75.005));
        assertEquals(NORTH, north.getPosition());
        // The outline's points are the same list as before the drag.
        assertEquals(before, map.getPolygons().get(map.getPolygons().size() - 1).getPoints());
    }

    /** Hazards, roads and airspaces drawn, the warnings row and its bubble, the notice and the discounted price. */
    @Test
    public void showsAnalysis() {
        assertEquals("$  30.00/Hr", priceShown());
        // Waits for the hospital marker, two polygons, several polylines and the road along
        // latitude 40.005 from -75.01 to -75.0.
        waitUntil(() -> map.getMarkers().stream().anyMatch(m -> near(m.getPosition(), new LatLng(40.0065, -75.006)))
                && map.getPolygons().size() == 2 && map.getPolylines().size() > 1
                && map.getPolylines().stream().anyMatch(l -> l.getPoints().equals(List.of(new LatLng(40.005, -75.01), new LatLng(40.005, -75.0)))));
        // the road, and the TFR's hatch lines, all shown at this zoom
        assertTrue(map.getPolylines().stream().allMatch(Polyline::isVisible));

        // HOME lies inside the TFR, so the notice names it.
        assertEquals(app.getString(R.string.inside_tfr), ((TextView) view(R.id.txt_notification)).getText().toString());
        RecyclerView warnings = (RecyclerView) view(R.id.warnings_recycler);
        // Three warning rows are expected for HOME's area.
        waitUntil(() -> warnings.getChildCount() == 3);
        warnings.getChildAt(0).performClick();
        // Tapping a row opens a popup whose content view is the text bubble.
        TextView bubble = (TextView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("Primary airspace: Millbrook Regional", bubble.getText().toString());

        fragment.setDiscount(0.8);
        // The discount of 0.8 turns 30.00 into 30 × 0.8 = 24.00.
        waitUntil(() -> ((TextView) view(R.id.summary_description)).getText().toString().equals("$  24.00/Hr"));
        assertEquals(View.VISIBLE, view(R.id.discount_indicator).getVisibility());
    }

    /** The map keeps loading while the data that its screen asked for is on the way, even when the screen asks again. */
    @Test
    public void loadingLastsUntilRequestedDataArrives() {
        // The anonymous subclass calls updateSafety twice in its initializer, for a 2000 m circle
        // around HOME; the second call comes while the first is still pending.
        AirspaceDataCacheManager cache = new AirspaceDataCacheManager(AirspaceDataCacheManager.CacheType.LOW_RESOLUTION) {
            {
                GeoCircle screen = new GeoCircle(new com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng(HOME.latitude, HOME.longitude), 2000);
                updateSafety(screen);
                updateSafety(screen);
            }
        };
        // The flag is set right after the requests; the wait checks that it clears once the data
        // has arrived.
        assertTrue(cache.mUpdateSafetyInViewRequested.getValue());
        waitUntil(() -> !cache.mUpdateSafetyInViewRequested.getValue());
    }

    /** Fly hands on the drawn polygon as GeoJSON, also after the screen's state was saved and restored. */
    @Test
    public void fliesDrawnPolygon() throws Exception {
        drawPolygon();
        // 7 coordinates: the ring's 6 points plus the first repeated to close it, as GeoJSON
        // requires.
        assertEquals(7, fly().getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0).length());

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The saved state goes through a real Parcel write and read, as it would when the process
        // is recreated.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(R.style.NativeAppTheme);
        activity = controller.setup(parcel.readBundle(getClass().getClassLoader())).get();
        // The restored fragment is found again under the "map" tag that host uses.
        fragment = (FlightPlannerMapFragment) activity.getFragmentManager().findFragmentByTag("map");
        // Its view is put back in the activity, as host does.
        activity.setContentView(fragment.getView());
        map = mapOf(fragment);
        assertEquals("Polygon", fly().getJSONObject("geometry").getString("type"));
    }

    /** The weather icon of the nearest station, and its details on tap. */
    @Test
    public void showsWeather() {
        AtomicReference<String> details = new AtomicReference<>();
        // The callback receives the weather details as a JSON string.
        fragment.setPresentWeatherRequestedCallback(details::set);
        waitUntil(() -> view(R.id.weather_button).getVisibility() == View.VISIBLE);
        // The stubbed weather for the nearest station gives the clear_day icon.
        assertEquals(R.drawable.clear_day, shadowOf(((ImageView) view(R.id.weather_button)).getDrawable()).getCreatedFromResId());
        view(R.id.weather_button).performClick();
        assertTrue(details.get().contains("\"summary\":\"Clear\""));
    }

    /** An existing insurance's area, a deep-linked polygon and a place search. */
    @Test
    public void showsInsuranceDeepLinkAndPlace() throws Exception {
        waitUntil(() -> near(map.getCameraPosition().target, HOME));
        Bundle insurance = new Bundle();
        insurance.putBundle("flight_zone_extra", AirspaceBundlerKt.createAirspaceBundle(
                "{\"type\":\"Feature\",\"properties\":{\"Radius\":300},\"geometry\":{\"type\":\"Point\",\"coordinates\":[-74.9,40.1]}}"));
        InsuranceBundlerKt.addInsuranceTo(insurance, 600, 3600, 1.0, true);
        fragment.convertToInsuranceExistsNoEditMode(insurance);
        // The feature's Radius of 300 becomes a single circle, and the edit button appears.
        waitUntil(() -> map.getCircles().size() == 1 && view(R.id.btn_start_edit).getVisibility() == View.VISIBLE);
        assertEquals(300, map.getCircles().get(0).getRadius(), 0);
        // GeoJSON coordinates are [longitude, latitude], so [-74.9, 40.1] puts the camera at
        // LatLng(40.1, -74.9).
        waitUntil(() -> near(map.getCameraPosition().target, new LatLng(40.1, -74.9)));
        // Flying is hidden in this no-edit mode.
        assertEquals(View.INVISIBLE, view(R.id.start_flight_button).getVisibility());

        // Each pair is [longitude, latitude]; three pairs give three vertex markers.
        fragment.setDeepLinkAirspacePolygon("[[-75.006,40.006],[-75.003,40.006],[-75.004,40.003]]");
        waitUntil(() -> vertices().size() == 3);
        // The third pair [-75.004, 40.003] is checked among the markers.
        assertTrue(map.getMarkers().stream().anyMatch(m -> near(m.getPosition(), new LatLng(40.003, -75.004))));

        fragment.searchMap();
        // searchMap starts the Places autocomplete screen for a result; the test answers it with a
        // Place.
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Autocomplete.ACTION_AUTOCOMPLETE, search.getAction());
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra(Autocomplete.EXTRA_PLACE, new Place("Northgate", new LatLng(41.0, -75.0))));
        // The camera then moves to the chosen place.
        waitUntil(() -> near(map.getCameraPosition().target, new LatLng(41.0, -75.0)));
    }
}
