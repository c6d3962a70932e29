/*
 * Serves a stub weather response from a local server, points WeatherApiSingleton at it through the
 * weather.api.url system property, and checks that a request near one station returns that
 * station's current conditions.
 */
package com.brivirex.galmevel_server_communication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import servers.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherApiSingletonTest {
    @Test
    public void requestWeatherAtAnswersWithNearestStation() throws Exception {
        // Port 0 lets the stub server take any free port; start returns the URL that goes into the
        // property.
        System.setProperty("weather.api.url", WeatherServer.start(0, "stubs/servers/weather.json"));
        try {
            WeatherApiSingleton weather = WeatherApiSingleton.getWeatherApiSingleton();
            weather.init(RuntimeEnvironment.getApplication(), "test-key");
            AtomicReference<Object> result = new AtomicReference<>();
            // nearest of the example stations to this point: Northgate (41.0, -75.0)
            weather.requestWeatherAt(40.9, -75.1, result::set, result::set);
            // Polls for up to 3000 passes of 10 ms, about 30 s, idling the main looper each time
            // so callbacks posted to it can run.
            for (int i = 0; i < 3000 && result.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Success and error both store into result, so an error value that is not a JSONObject
            // fails here at the cast.
            JSONObject currently = ((JSONObject) result.get()).getJSONObject("currently");
            assertEquals("rain", currently.getString("icon"));
            assertEquals("Light Rain", currently.getString("summary"));
            assertEquals(55.2, currently.getDouble("temperature"), 1e-9);
        } finally {
            WeatherServer.stop();
            System.clearProperty("weather.api.url");
        }
    }
}
