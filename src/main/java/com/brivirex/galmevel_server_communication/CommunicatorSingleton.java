/*
 * Sends JSON requests through one shared Volley queue to two configured servers and unpacks server
 * bodies whose "data" field is Base64 text of zlib-compressed JSON. init must run before
 * addToQueue, cancelRequestsMatching or the URL helpers, because they read the queue and base URLs
 * it stores. A caller builds an absolute URL with getHazardServerUrl or getFlightAnalyzerUrl, then
 * addToQueue adds query parameters and wraps the URL in a request that carries a Bearer token. On
 * success the listener gets the body with "data" replaced by the decoded object; on error the
 * decoded "message" becomes the VolleyError text.
 */
package com.brivirex.galmevel_server_communication;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brivirex.skywatchutils.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

public enum CommunicatorSingleton
{
    /**
     * The enum's single constant is created once by the JVM, so every caller of getCommunicator
     * shares the same queue and base URLs.
     */
    INSTANCE;

    /**
     * Sends a Bearer token and decodes the server's compressed "data" payload, both for success
     * bodies and for error bodies.
     */
    private class JsonObjectRequestWithHeaders extends JsonObjectRequest
    {
        private String mUserToken;
        private Map<String, String> mParams;

        JsonObjectRequestWithHeaders(int method, String url, JSONObject jsonRequest, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String userToken)
        {
            super(method, url, jsonRequest, listener, errorListener);
            mUserToken = userToken;
            mParams = params;
        }

        @Override
        public Map<String, String> getHeaders() {
            // Volley's default headers are replaced by this one entry; a null token is sent as the
            // text "Bearer null".
            Map<String, String> params = new HashMap<>();
            params.put("Authorization", "Bearer "+ mUserToken);
            return params;
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError)
        {
            DebugLog.write(TAG, "Network error received");
            // Volley leaves networkResponse null when no HTTP response arrived, such as on a
            // timeout or no connection, so there is no body to decode.
            if(volleyError.networkResponse != null && volleyError.networkResponse.data != null)
            {
                DebugLog.write(TAG, "Parsable network error, parsing");
                try
                {
                    // The error body must look like {"data":"<Base64 zlib JSON>"}, and the decoded
                    // object must hold a "message" string, or the catch below runs.
                    JSONObject response = new JSONObject(new String(volleyError.networkResponse.data));
                    String data = response.getString("data");
                    JSONObject decodedData = decodeData(data);
                    DebugLog.write(TAG, "Network error is: " + decodedData.getString("message"));
                    String errorMsg = decodedData.getString("message");
                    // The new VolleyError keeps only the message text, so listeners can read the
                    // server's message through getMessage but no longer get the status code or the
                    // networkResponse.
                    volleyError = new VolleyError(errorMsg);
                }
                catch (JSONException | IOException | DataFormatException e)
                {
                    DebugLog.write(TAG, "Error received from server, failed to get error message", e);
                    // A missing field, bad Base64 or broken compressed data all end up as this one
                    // fixed message.
                    volleyError = new VolleyError("Error parsing error response");
                }
            }
            else
            {
                volleyError = new VolleyError("No response from server");
            }
            return volleyError;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
        {
            try
            {
                // The charset comes from the Content-Type header, with UTF-8 used when the header
                // names none.
                String jsonString =
                        new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                JSONObject parsedResponse = new JSONObject(jsonString);
                JSONObject decodedData = decodeData(parsedResponse.getString("data"));
                // Other top-level fields stay as they are, so {"ok":1,"data":"eJy..."} reaches the
                // listener as {"ok":1,"data":{...}}.
                parsedResponse.put("data", decodedData);
                return Response.success(parsedResponse, HttpHeaderParser.parseCacheHeaders(response));
            }
            catch (JSONException | IOException | DataFormatException e)
            {
                // Any decoding failure reaches the error listener as a ParseError that wraps the
                // cause.
                return Response.error(new ParseError(e));
            }
        }
    }

    private static final String TAG = "GalmeVelCommunicator";

    /**
     * Stays null until init runs, so addToQueue or cancelRequestsMatching called before init
     * throws NullPointerException.
     */
    private RequestQueue mRequestQueue = null;
    private String mHazardServerBaseUrl;
    private String mFlightAnalyzerBaseUrl;

    /**
     * A second call replaces both base URLs but keeps the first queue. The application context is
     * used so the queue does not hold on to a shorter-lived context.
     */
    public void init(Context context, String flightAnalyzerBaseUrl, String hazardServerBaseUrl)
    {
        DebugLog.write(TAG, "Init communicator");
        mFlightAnalyzerBaseUrl = flightAnalyzerBaseUrl;
        mHazardServerBaseUrl = hazardServerBaseUrl;
        if(mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        else
        {
            DebugLog.write(TAG, "Attempt to init twice");
        }
    }

    public static CommunicatorSingleton getCommunicator()
    {
        return INSTANCE;
    }

    public void addToQueue(String url, JSONObject params, Map<String, String> headerParams, int method, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String authToken)
    {
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        for(String headerParamName : headerParams.keySet())
        {
            uriBuilder.appendQueryParameter(headerParamName, headerParams.get(headerParamName));
        }
        JsonObjectRequest request;
        // For GET, params is ignored and an empty JSON object is passed as the body.
        if(method == Request.Method.GET)
        {
            request = new JsonObjectRequestWithHeaders(Request.Method.GET, uriBuilder.build().toString(), new JSONObject(), headerParams, listener, errorListener, authToken);
        }
        else
        {
            request =
                    new JsonObjectRequestWithHeaders(method, uriBuilder.build().toString(), params, headerParams, listener, errorListener, authToken);
        }
        // Initial timeout is 10,000 ms with one retry; because the backoff multiplier is 1.0,
        // Volley adds 10,000 × 1.0 and the retry waits 20,000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000, 1, 1.0f));
        Log.d(TAG, "Added post request");
        mRequestQueue.add(request);
    }

    /**
     * Cancels queued or in-flight requests whose Volley tag equals the given one; Volley delivers
     * no callback for a cancelled request.
     */
    public void cancelRequestsMatching(String tag)
    {
        Log.d(TAG, "Requests cancelled: " + tag);
        mRequestQueue.cancelAll(tag);
    }

    /**
     * Expects Base64 text of zlib-deflated JSON, decoded with the platform default charset. The
     * output buffer starts at the compressed size and grows as needed. A stream that ends early
     * throws DataFormatException.
     */
    private static JSONObject decodeData(String data) throws JSONException, IOException, DataFormatException
    {
        byte[] base64decoded = Base64.decode(data, Base64.DEFAULT);
        Inflater decompresser = new Inflater();
        decompresser.setInput(base64decoded);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(base64decoded.length);
        byte[] buf = new byte[1024];
        try
        {
            while (!decompresser.finished())
            {
                int count = decompresser.inflate(buf);
                // When inflate produces nothing and wants more input, the input has run out before
                // the stream's end marker; without this check the loop would spin forever.
                if (count == 0 && decompresser.needsInput())
                {
                    throw new DataFormatException("Compressed data ends early");
                }
                outputStream.write(buf, 0, count);
            }
        }
        finally
        {
            // Frees the Inflater's native zlib memory even when inflating throws.
            decompresser.end();
        }
        outputStream.close();
        byte[] output = outputStream.toByteArray();
        return new JSONObject(new String(output));
    }

    public String getHazardServerUrl(String pathAndQuery)
            throws MalformedURLException
    {
        String url = new URL(
                new URL(mHazardServerBaseUrl), pathAndQuery).toString();
        Log.d(TAG, "Absolute url: "+url);
        return url;
    }

    /**
     * Follows the same resolution rules as getHazardServerUrl, but against the flight analyzer
     * base URL.
     */
    public String getFlightAnalyzerUrl(String pathAndQuery) throws MalformedURLException
    {
        String url =
                new URL(new URL(mFlightAnalyzerBaseUrl), pathAndQuery).toString();
        Log.d(TAG, "Absolute url: "+url);
        return url;
    }
}
