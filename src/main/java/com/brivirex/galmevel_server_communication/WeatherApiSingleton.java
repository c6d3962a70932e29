/*
 * Builds forecast URLs from an API key and coordinates and queues GET requests on its own Volley
 * queue, which is separate from CommunicatorSingleton's. init must run first, since it creates the
 * queue and stores the key. A later init keeps the queue but replaces the key. Responses reach the
 * caller's listeners unchanged.
 */
package com.brivirex.galmevel_server_communication;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brivirex.skywatchutils.DebugLog;

import java.util.Locale;

import org.json.JSONObject;

public enum WeatherApiSingleton
{
    INSTANCE;

    private static final String weatherApiUrl = "https://api.darksky.net/forecast";
    private static final String TAG = WeatherApiSingleton.class.getName();
    private String apiKey;
    /**
     * Null until init runs; requestWeatherAt before then throws NullPointerException.
     */
    private RequestQueue mRequestQueue = null;

    public void init(Context context, String apiKey)
    {
        DebugLog.write(TAG, "Init communicator");
        if(mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        else
        {
            DebugLog.write(TAG, "Attempt to init twice");
        }
        this.apiKey = apiKey;
    }


    public void requestWeatherAt(double latitude, double longitude,
                                 Response.Listener<JSONObject> weatherDataListener,
                                 Response.ErrorListener errorListener)
    {
        // Locale.US keeps the decimal separator a dot. %f prints six decimals, so 32.1, 34.8
        // becomes ".../32.100000,34.800000". The weather.api.url system property replaces the base.
        String url = String.format(Locale.US, "%s/%s/%f,%f",
                System.getProperty("weather.api.url", weatherApiUrl), apiKey, latitude, longitude);
        // No retry policy or headers are set here, so Volley's defaults apply to this request.
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                        weatherDataListener, errorListener);
        mRequestQueue.add(request);
    }

    public static WeatherApiSingleton getWeatherApiSingleton()
    {
        return INSTANCE;
    }
}
