// Stand-in for the app's hazard server (read by SituationalSafety through CommunicatorSingleton):
// GET /high_res and /low_res?request_type=point_safety&lat=&lng=&radius= (metres) on 127.0.0.1.
// It serves, from the JSON data file it is given ({"hazards":[...],"roads":[...],
// "airspace_polygons":[...]}, entries in the reply's shapes), those that lie within the requested
// circle, as {"data": base64(zlib(JSON))}; a bad request gets an HTTP error whose body is
// {"data": base64(zlib({"message": ...}))}. Example data: stubs/servers/hazards.json.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKTReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Answers point-safety queries from hazard data loaded at start, on two endpoints that differ only
 * in their radius limit and in what they return. start reads the JSON file and binds 127.0.0.1. It
 * routes /high_res and /low_res to answer, which parses and checks the query and then hands the
 * circle to highResolution (hazards and roads) or lowResolution (airspace polygons). Both helpers
 * move every coordinate through project into metres around the requested centre and keep entries
 * within the radius. encode wraps the result or the error message in the compressed envelope.
 */
public final class HazardServer {
    /**
     * Mean Earth radius in metres; project turns it into about 111195 metres per degree.
     */
    private static final double EARTH_RADIUS_METERS = 6371008.8;
    private static final GeometryFactory GEOMETRY = new GeometryFactory();
    private static HttpServer server;

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the base URL, e.g. http://127.0.0.1:8123 */
    public static synchronized String start(int port, String dataFile) throws IOException, JSONException {
        // The file is read and parsed once here, so later edits reach no request until a restart,
        // and a missing file or bad JSON makes start itself fail.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // the largest radius each accepts: SituationalSafety's MAX_HIGH/LOW_RESOLUTION_POINT_RADIUS
        server.createContext("/high_res", exchange -> answer(exchange, data, 7000, true));
        server.createContext("/low_res", exchange -> answer(exchange, data, 70000, false));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /**
     * args[0] is the port (0 for any free one) and args[1] the data file; the base URL is printed
     * to stdout.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(start(Integer.parseInt(args[0]), args[1]));
    }

    private static void answer(HttpExchange exchange, JSONObject data, double maxRadius, boolean highResolution) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            // Names and values are URL-decoded, a name without '=' maps to an empty string, and a
            // repeated name keeps its last value.
            query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        // Stays 400 for every client error below; only a served answer sets 200 and only bad data
        // sets 500.
        int status = 400;
        String message = null;
        JSONObject safety = null;
        try {
            // A missing parameter parses as an empty string and throws NumberFormatException, and
            // all three numbers are parsed before request_type is checked.
            double lat = Double.parseDouble(query.getOrDefault("lat", ""));
            double lng = Double.parseDouble(query.getOrDefault("lng", ""));
            double radius = Double.parseDouble(query.getOrDefault("radius", ""));
            if (!"point_safety".equals(query.get("request_type"))) {
                message = "Unknown request_type: " + query.get("request_type");
            } else if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || !(radius > 0 && radius <= maxRadius)) {
                message = String.format("Bad circle: lat %s, lng %s, radius %s m (at most %.0f m)", lat, lng, radius, maxRadius);
            } else {
                safety = highResolution ? highResolution(data, lat, lng, radius) : lowResolution(data, lat, lng, radius);
                status = 200;
            }
        } catch (NumberFormatException e) {
            message = "lat, lng and radius must be numbers";
        } catch (JSONException | org.locationtech.jts.io.ParseException e) {
            // Entries lacking the expected keys, or unreadable WKT, are faults in the data file
            // rather than the request, hence 500.
            status = 500;
            message = "Bad hazard data: " + e.getMessage();
        }
        // The compressed JSON is {"safety": {...}} on success and {"message": "..."} otherwise.
        byte[] body = encode(safety != null ? "safety" : "message", safety != null ? safety : message);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The body is never empty, so its positive length gives a fixed Content-Length rather than
        // chunked encoding.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject highResolution(JSONObject data, double lat, double lng, double radius) throws JSONException {
        JSONArray hazards = new JSONArray();
        JSONArray allHazards = data.optJSONArray("hazards");
        for (int i = 0; allHazards != null && i < allHazards.length(); i++) {
            // Each hazard needs a location object with lat and lng; it is kept when its projected
            // distance from the centre at (0, 0) is at most radius.
            JSONObject location = allHazards.getJSONObject(i).getJSONObject("location");
            Coordinate point = project(location.getDouble("lat"), location.getDouble("lng"), lat, lng);
            if (point.distance(new Coordinate(0, 0)) <= radius) hazards.put(allHazards.get(i));
        }
        JSONArray roads = new JSONArray();
        JSONArray allRoads = data.optJSONArray("roads");
        for (int i = 0; allRoads != null && i < allRoads.length(); i++) {
            // A road's first element is its list of [lng, lat] pairs, hence index 1 read as
            // latitude.
            JSONArray points = allRoads.getJSONArray(i).getJSONArray(0);
            Coordinate[] line = new Coordinate[points.length()];
            for (int j = 0; j < line.length; j++) {
                line[j] = project(points.getJSONArray(j).getDouble(1), points.getJSONArray(j).getDouble(0), lat, lng);
            }
            // A LineString needs at least two points, so a one-point road becomes a Point; an
            // empty road is dropped by the length check before any distance test.
            Geometry road = line.length == 1 ? GEOMETRY.createPoint(line[0]) : GEOMETRY.createLineString(line);
            if (line.length > 0 && road.isWithinDistance(GEOMETRY.createPoint(new Coordinate(0, 0)), radius)) roads.put(allRoads.get(i));
        }
        // Reply shape: {"roads_list": {"values": [...]}, "hazards": [...]}, with entries copied
        // unchanged from the data file.
        return new JSONObject().put("roads_list", new JSONObject().put("values", roads)).put("hazards", hazards);
    }

    private static JSONObject lowResolution(JSONObject data, double lat, double lng, double radius)
            throws JSONException, org.locationtech.jts.io.ParseException {
        JSONArray airspaces = new JSONArray();
        JSONArray allAirspaces = data.optJSONArray("airspace_polygons");
        for (int i = 0; allAirspaces != null && i < allAirspaces.length(); i++) {
            Geometry polygon = new WKTReader(GEOMETRY).read(allAirspaces.getJSONArray(i).getString(0));
            // WKT is lng lat: each vertex moves to metres east and north of the requested centre
            polygon.apply((Coordinate c) -> c.setCoordinate(project(c.y, c.x, lat, lng)));
            // apply edits coordinates in place; without this, the envelope cached from the degree
            // values would remain and mislead isWithinDistance, which checks envelopes first.
            polygon.geometryChanged();
            // A centre inside the polygon is at distance 0, so a polygon enclosing the whole
            // circle is kept too.
            if (polygon.isWithinDistance(GEOMETRY.createPoint(new Coordinate(0, 0)), radius)) airspaces.put(allAirspaces.get(i));
        }
        return new JSONObject().put("airspace_polygons", airspaces);
    }

    /** Metres east (x) and north (y) of the centre, on a plane tangent at the centre. */
    private static Coordinate project(double lat, double lng, double centerLat, double centerLng) {
        // Equals EARTH_RADIUS_METERS·π/180, about 111195 m per degree of latitude; longitude
        // degrees shrink by cos(centreLat). Example: 0.01° north is y ≈ 1112 m, and at latitude
        // 60, 0.01° east is x ≈ 556 m.
        double metresPerDegree = Math.toRadians(EARTH_RADIUS_METERS);
        return new Coordinate((lng - centerLng) * metresPerDegree * Math.cos(Math.toRadians(centerLat)),
                (lat - centerLat) * metresPerDegree);
    }

    private static byte[] encode(String name, Object value) {
        Map<String, Object> json = new HashMap<>();
        json.put(name, value);
        // Deflater's default output carries the zlib header and checksum, matching the zlib step
        // of the envelope.
        Deflater deflater = new Deflater();
        deflater.setInput(new JSONObject(json).toString().getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Each deflate call fills at most 4096 bytes, so looping until finished collects output
        // longer than the buffer.
        while (!deflater.finished()) {
            zlib.write(buffer, 0, deflater.deflate(buffer));
        }
        String data = Base64.getEncoder().encodeToString(zlib.toByteArray());
        // Base64 text holds no quote or backslash, so the outer JSON can be built by concatenation
        // without escaping.
        return ("{\"data\":\"" + data + "\"}").getBytes(StandardCharsets.UTF_8);
    }
}
