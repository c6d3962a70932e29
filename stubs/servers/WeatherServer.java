// Stand-in for the Dark Sky forecast API that WeatherApiSingleton calls: GET
// /forecast/<key>/<lat>,<lng> on 127.0.0.1 answers {"latitude","longitude","currently":{...}} with
// the "currently" object (icon, summary, temperature...) of the station nearest to the point, from
// the JSON data file it is given ({"stations":[{"name","latitude","longitude","currently"}]});
// an empty key is refused. Example data: stubs/servers/weather.json.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the stations once in start, then answers each request with a copy of the currently object
 * of the station at the smallest haversine distance, stamped with the current Unix time in
 * seconds; bad paths or numbers give 400, an empty key 403 and no stations 404, with code and
 * error fields. One static server is shared; stop clears it.
 */
public final class WeatherServer {
    private static HttpServer server;

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the base address, e.g. http://127.0.0.1:8124/forecast */
    public static synchronized String start(int port, String dataFile) throws IOException, JSONException {
        JSONArray stations = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getJSONArray("stations");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/forecast/", exchange -> answer(exchange, stations));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/forecast";
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(Integer.parseInt(args[0]), args[1]));
    }

    private static void answer(HttpExchange exchange, JSONArray stations) throws IOException {
        // "/forecast/<key>/<lat>,<lng>" splits into "", "forecast", key, "lat,lng"
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int status = 400;
        String error = null;
        Map<String, Object> reply = new HashMap<>();
        try {
            String[] latLng = parts.length == 4 ? parts[3].split(",") : new String[0];
            // Any non-empty key is accepted here, unlike Dark Sky, which refuses keys it does not
            // know.
            if (parts.length < 3 || parts[2].isEmpty()) {
                status = 403;
                error = "permission denied: no API key";
            } else if (latLng.length != 2) {
                error = "expected /forecast/<key>/<lat>,<lng>";
            } else {
                double lat = Double.parseDouble(latLng[0]);
                double lng = Double.parseDouble(latLng[1]);
                JSONObject nearest = null;
                double nearestMeters = Double.MAX_VALUE;
                for (int i = 0; i < stations.length(); i++) {
                    JSONObject station = stations.getJSONObject(i);
                    double meters = distanceMeters(lat, lng, station.getDouble("latitude"), station.getDouble("longitude"));
                    if (meters < nearestMeters) {
                        nearest = station;
                        nearestMeters = meters;
                    }
                }
                if (nearest == null) {
                    status = 404;
                    error = "no weather stations";
                } else {
                    JSONObject currently = new JSONObject(nearest.getJSONObject("currently").toString());
                    currently.put("time", System.currentTimeMillis() / 1000);
                    reply.put("latitude", lat);
                    reply.put("longitude", lng);
                    reply.put("currently", currently);
                    status = 200;
                }
            }
        } catch (NumberFormatException | JSONException e) {
            error = "bad location or station data: " + e.getMessage();
        }
        if (error != null) {
            reply.put("code", status);
            reply.put("error", error);
        }
        byte[] body = new JSONObject(reply).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Great-circle (haversine) distance. */
    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }
}
