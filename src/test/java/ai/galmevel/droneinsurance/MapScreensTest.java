/*
 * Exercises the flight planner and flight history map screens through their React modules, reading
 * back the JS events they emit and the visibility of their controls. The planner test goes from
 * start flight through FPV, weather, discount, a shown insurance and its removal, a drawn polygon
 * and place search. The history test sets a past flight, then checks the quote event and the
 * shapes drawn on the Google map. Each step waits on a view's visibility, because the screen
 * updates asynchronously.
 */
package ai.galmevel.droneinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.galmevel.droneinsurance.flight.MapFragmentModule;
import ai.galmevel.droneinsurance.flightHistory.HistoryMapFragmentModule;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.libraries.places.widget.Autocomplete;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class MapScreensTest extends AppHost {
    /**
     * A GeoJSON Point feature with a Radius property of 200. It serves both as an insurance shape
     * and as a past flight's airspace, and it sits beside the polygon and path coordinates used
     * below.
     */
    private static final String CIRCLE = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-75.005,40.005]},\"properties\":{\"Radius\":200}}";
    private View screen;

    /**
     * Takes the first recorded event of that name and casts its key's value to String. Airspace
     * and weather payloads therefore arrive as JSON text to be parsed.
     */
    private String eventValue(String event, String key) {
        return (String) ((Map<?, ?>) events(event).get(0)).get(key);
    }

    /**
     * Polls the screen field, so it works only after a test has set screen.
     */
    private void waitUntilShown(int id, int visibility) throws InterruptedException {
        waitUntil(() -> screen.findViewById(id).getVisibility() == visibility);
    }

    /** The planner screen through the MapFragment module, and its launchInsurance, weatherRequested and launchFPV events. */
    @Test
    public void plansThroughMapFragmentModule() throws Exception {
        launch();
        screen = open("MapFragmentView");
        MapFragmentModule mapFragment = module("MapFragment");
        // summary_description turning visible is taken as the sign that the start button can be
        // used.
        waitUntilShown(R.id.summary_description, View.VISIBLE);
        screen.findViewById(R.id.start_flight_button).performClick();
        JSONObject airspace = new JSONObject(eventValue("launchInsurance", "Airspace"));
        // In GeoJSON order [longitude, latitude], index 1 is latitude, so the airspace point must
        // lie at HOME_LAT within 1e-6.
        assertEquals(HOME_LAT, airspace.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1), 1e-6);
        mapFragment.sendLaunchFPVEventWithCurrentAirspace();
        // Both payloads are parsed and then serialised again, so matching strings mean FPV got the
        // same airspace as launchInsurance.
        assertEquals(airspace.toString(), new JSONObject(eventValue("launchFPV", "Airspace")).toString());
        waitUntilShown(R.id.weather_button, View.VISIBLE);
        screen.findViewById(R.id.weather_button).performClick();
        assertTrue(eventValue("weatherRequested", "Weather").contains("Clear"));

        mapFragment.setUserDiscount(0.5);
        waitUntilShown(R.id.discount_indicator, View.VISIBLE);
        // While an insurance is shown, the edit button appears and start flight is hidden.
        // Removing insurances brings start flight back.
        mapFragment.updateMapWithInsurance(CIRCLE, 1800, 3600, 1.0);
        waitUntilShown(R.id.btn_start_edit, View.VISIBLE);
        waitUntilShown(R.id.start_flight_button, View.INVISIBLE);
        mapFragment.removeInsurancesFromMap();
        waitUntilShown(R.id.start_flight_button, View.VISIBLE);
        // The polygon's three corners surround the CIRCLE point. Once it is set, the flight zone
        // image becomes GONE.
        mapFragment.setAirspacePolygon("[[-75.006,40.004],[-75.004,40.004],[-75.005,40.006]]");
        waitUntilShown(R.id.flight_zone_image, View.GONE);
        mapFragment.search();
        // search starts the Places autocomplete screen for a result, identified here by the
        // intent's action.
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getAction().equals(Autocomplete.ACTION_AUTOCOMPLETE));
    }

    /** setFlight draws a past flight's airspace and path, and historyMapAnalyzedArea carries its quote. */
    @Test
    public void showsPastFlightThroughHistoryMapFragmentModule() throws Exception {
        launch();
        screen = open("HistoryMapFragmentView");
        HistoryMapFragmentModule history = module("HistoryMapFragment");
        history.setFlight(CIRCLE, "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-75.005,40.005],[-75.004,40.006]]}}");
        waitUntil(() -> !events("historyMapAnalyzedArea").isEmpty());
        // The quote arrives as a string: "15.0" for this circle and path.
        assertEquals("15.0", eventValue("historyMapAnalyzedArea", "quotePrice"));
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapView) screen.findViewById(R.id.mapView)).getMapAsync(map::set);
        waitUntil(() -> map.get() != null);
        // One circle comes from the Point airspace with its radius, and one polyline from the
        // LineString path.
        assertEquals(1, map.get().getCircles().size());
        assertEquals(1, map.get().getPolylines().size());
    }
}
