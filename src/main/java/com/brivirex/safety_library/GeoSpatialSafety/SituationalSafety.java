/*
 * Fetches hazard data for a circular area from a hazard server and turns the JSON reply into
 * queryable databases handed to a listener. The two public getters each queue a GET carrying the
 * circle's center and radius. A reply is parsed on a background AsyncTask, which then calls the
 * response or error listener from that thread. High-resolution replies yield roads, point hazards
 * and airspaces built from heliport hazards; low-resolution replies yield only airspace polygons.
 * The nested PointHazard and RoadHazard types carry a warning type through Hazard, and
 * clearRequests cancels queued requests by identifier.
 */
package com.brivirex.safety_library.GeoSpatialSafety;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoUtils;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng;
import com.brivirex.galmevel_server_communication.CommunicatorSingleton;
import com.brivirex.skywatchutils.DebugLog;
import com.vividsolutions.jts.io.ParseException;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *      Get environmental data within requested regions
 * </p>
 */
public class SituationalSafety {








    /*
    -------------------------------------------------------------------------------------------------------------------
                                                        Interfaces
    -------------------------------------------------------------------------------------------------------------------
    */

    /**

     * <p>
     *     Register this listener to receive hazards within a given area
     * </p>
     */
    public interface HazardRequestListener
    {
        /**
         * Called from the background parsing task, not from the thread that made the request, once
         * a reply has been parsed without a JSON field error.
         */
        void onResponse(ManagableAirspaceData airspaceData);
    }




    /**
     * <p>
     *     Register this listener to be notified of errors that occured when querying servers
     * </p>
     */
    public interface ErrorListener
    {
        /**
         *
         * @param errorMessage nice message describing error, great for making toasts with
         */
        void onErrorResponse(String errorMessage, GeoCircle requestedCircle);
    }









    /*
    -------------------------------------------------------------------------------------------------------------------
                                                    Private fields
    -------------------------------------------------------------------------------------------------------------------
    */

    private static final String TAG = "SituationalSafety";



    /**
     * Hazards of these types are parsed from a high-resolution reply but then dropped by
     * parseHazards, so no PointHazard of these types reaches PointHazardsDB.
     */
    private static final HashSet<FlightAreaWarning.FlightAreaWarningType> UNWANTED_HAZARD_TYPES = new HashSet<>(Arrays.asList(
            FlightAreaWarning.FlightAreaWarningType.CONTROLLED_AIRSPACE,
            FlightAreaWarning.FlightAreaWarningType.SPECIAL_USE_AIRSPACE
    ));




    public static final double MAX_HIGH_RESOLUTION_POINT_RADIUS = 7000; // 7 kilometers
    /**
     * Ten times the high-resolution limit: 7000 * 10 = 70000 meters.
     */
    public static final double MAX_LOW_RESOLUTION_POINT_RADIUS = MAX_HIGH_RESOLUTION_POINT_RADIUS * 10;



    /**
     * Type strings expected in a hazard's JSON "type" field; getType maps each to a
     * FlightAreaWarningType, and any other string rejects the hazard.
     */
    private static final String PRISON_STRING = "prison";
    private static final String POWER_PLANT_STRING = "power_plant";
    private static final String CONTROLLED_AIRSPACE_STRING = "controlled_airspace";
    private static final String HOSPITAL_STRING = "hospital";
    private static final String SCHOOL_STRING = "school";
    private static final String HELIPORT_STRING = "heliport";
    private static final String AIRPORT_STRING = "airport";
    private static final String SPECIAL_USE_AIRSPACE_STRING = "special_use_airspace";








    /*
    -------------------------------------------------------------------------------------------------------------------
                                                        Public functions
    -------------------------------------------------------------------------------------------------------------------
    */

    /**
     *
     * <p>
     *     Immediately stop queued requests for environmental data</p>
     *
     *
     * @param requestsIdentifier String that specifies which requests should be cancelled
     */
    public static void clearRequests(String requestsIdentifier) {
        DebugLog.write(TAG, "Clearing requests: " + requestsIdentifier);
        CommunicatorSingleton communicator = CommunicatorSingleton.getCommunicator();
        // Cancellation is delegated to the shared communicator, which decides which queued
        // requests match the identifier.
        communicator.cancelRequestsMatching(requestsIdentifier);
    }






    /*
    -------------------------------------------------------------------------------------------------------------------
                                                    Server requests
    -------------------------------------------------------------------------------------------------------------------
    */

    private static void printServerError(ErrorListener errorListener, VolleyError error, GeoCircle requestedCircle) {
        // The Volley error's message is both logged and passed on as the listener's error text,
        // together with the circle the failed request covered.
        DebugLog.write(TAG, error.getMessage());
        errorListener.onErrorResponse(error.getMessage(), requestedCircle);
    }




    private static void parseHighResolutionHazardsResponse(GeoCircle requestedCircle, HazardRequestListener responseListener, ErrorListener errorListener, JSONObject response) {
        try {

            DebugLog.write(TAG, response.toString());
            DebugLog.write(TAG, "Response size: " + response.toString().length());

            // A missing data, safety, roads_list or hazards field, or any malformed road
            // coordinate, throws JSONException and produces one generic error instead of a partial
            // result; malformed individual hazard entries are only skipped inside parseHazards.
            JSONObject info = response.getJSONObject("data")
                                        .getJSONObject("safety");

            RoadsDB roads = parseRoads(info.getJSONObject("roads_list"));
            PointHazardsDB hazards = parseHazards(info.getJSONArray("hazards"));
            // Airspaces here come only from the HELIPORT hazards already placed in the database,
            // so this step must follow parseHazards.
            AirspacesDB airspaces = getPointHazardAirspaces(hazards);

            // The listener receives the same circle that was requested, so callers can match the
            // reply to their request.
            responseListener.onResponse(new HighResolutionAirspaceData(requestedCircle, airspaces, roads, hazards));

        } catch (JSONException e) {
            DebugLog.write(TAG, "Failed to get response fields", e);
            errorListener.onErrorResponse("Failed to get response fields", requestedCircle);
        }
    }

    private static void parseLowResolutionHazardsResponse(GeoCircle requestedCircle, HazardRequestListener responseListener, ErrorListener errorListener, JSONObject response) {
        try {
            DebugLog.write(TAG, response.toString());
            DebugLog.write(TAG, "Response size: " + response.toString().length());


            // Low-resolution replies are read only for data.safety.airspace_polygons; a missing
            // field goes to the catch below, while a malformed single entry is skipped inside
            // parseAirportAirspaces.
            AirspacesDB airspaces = parseAirspaces(response.getJSONObject("data")
                                                            .getJSONObject("safety")
                                                            .getJSONArray("airspace_polygons"));

            responseListener.onResponse(new LowResolutionAirspaceData(requestedCircle, airspaces));

        } catch (JSONException e) {
            DebugLog.write(TAG, "Failed to get response fields", e);
            errorListener.onErrorResponse("Failed to get response fields", requestedCircle);
        }
    }








    /*
    -------------------------------------------------------------------------------------------------------------------
                                                Response parsing helpers
    -------------------------------------------------------------------------------------------------------------------
    */
    private static RoadsDB parseRoads(JSONObject roadsJsonBundle) throws JSONException {
        // Each element of values is a group [points, size]: points is an array of [longitude,
        // latitude] pairs and size is an integer class. Consecutive points become segments, so a
        // group of 4 points gives 3 RoadHazards sharing one size, and a group of 0 or 1 points
        // gives none.
        JSONArray roadJsonBundles = roadsJsonBundle.getJSONArray("values");
        ArrayList<RoadHazard> roads = new ArrayList<>();

        for (int i = 0; i < roadJsonBundles.length(); i++) {
            JSONArray currentRoadGroup = roadJsonBundles.getJSONArray(i);
            int roadSize = currentRoadGroup.getInt(1);

            JSONArray segments = currentRoadGroup.getJSONArray(0);

            for (int j = 0; j < segments.length() - 1; j++) {
                JSONArray startCoordinate = segments.getJSONArray(j);
                JSONArray endCoordinate = segments.getJSONArray(j + 1);

                // Coordinates arrive longitude first, so index 1 is the latitude and index 0 the
                // longitude when building each LatLng.
                LatLng start = new LatLng(startCoordinate.getDouble(1),
                        startCoordinate.getDouble(0));

                LatLng end = new LatLng(endCoordinate.getDouble(1),
                        endCoordinate.getDouble(0));

                roads.add(new RoadHazard(start, end, roadSize));
            }
        }

        return new RoadsDB(roads);
    }




    /**
     * Errors are handled per entry: a JSON error, or an unrecognized type or properties value, in
     * one entry logs it and skips only that entry, and the remaining hazards still make up the
     * database.
     */
    private static PointHazardsDB parseHazards(JSONArray hazardsJson) {
        ArrayList<PointHazard> hazards = new ArrayList<>();
        for (int i = 0; i < hazardsJson.length(); i++) {
            try {
                PointHazard hazard = new PointHazard(hazardsJson.getJSONObject(i));

                if ( ! unwantedHazardType(hazard))
                    hazards.add(hazard);

            } catch (JSONException | MalformedHazardException e) {

                // Fetching the entry again for the log can itself fail when the element is not an
                // object, hence the nested catch.
                try {
                    DebugLog.write(TAG,
                            "Couldn't convert to hazard: " + hazardsJson.getJSONObject(i).toString(), e);
                } catch (JSONException je) {
                    DebugLog.write(TAG, "Couldn't get jsonobject from array", je);
                }
            }
        }

        return new PointHazardsDB(hazards);
    }



    private static boolean unwantedHazardType(PointHazard hazard) {
        return UNWANTED_HAZARD_TYPES.contains(hazard.mType);
    }






    /**
     * Built from one JSON hazard object with location.lat, location.lng, type, name, color and
     * properties; any missing field throws JSONException. Equality and hash use only name and
     * location, so two entries that differ only in color, type or properties count as the same
     * hazard.
     */
    static class PointHazard extends Hazard {
        private final LatLng mLocation;
        private final String mName;
        private final String mColor;
        private final JSONObject mProperties;




        PointHazard(JSONObject json) throws JSONException, MalformedHazardException {
            JSONObject locationObject = json.getJSONObject("location");

            mLocation = new LatLng(locationObject.getDouble("lat"), locationObject.getDouble("lng"));

            mType = getType(json.getString("type"));
            mName = json.getString("name");
            mColor = json.getString("color");

            // An empty array makes getJSONObject(0) throw JSONException; any other value, such as
            // a string or number, rejects the hazard.
            Object rawProperties = json.get("properties");
            if (rawProperties instanceof JSONObject) {
                mProperties = (JSONObject) rawProperties;
            }
            else if (rawProperties instanceof JSONArray) {
                mProperties = ((JSONArray) rawProperties).getJSONObject(0); // only the first properties object is used
            }
            else
                throw new MalformedHazardException("Unrecognized properties");
        }



        /**
         * Names must match exactly, while locations are compared with GeoUtils.differentLocations
         * rather than LatLng.equals.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;

            if ( ! (obj instanceof PointHazard))
                return false;

            if (obj == this)
                return true;

            if ( ! ((PointHazard) obj).mName.equals(this.mName))
                return false;

            if (GeoUtils.differentLocations(((PointHazard) obj).mLocation, this.mLocation))
                return false;

            return true;
        }



        /**
         * Matches are exact and case-sensitive: "heliport" gives HELIPORT, while "Heliport" throws
         * MalformedHazardException and parseHazards drops the entry.
         */
        private FlightAreaWarning.FlightAreaWarningType getType(String stringType) throws MalformedHazardException {
            if (stringType.equals(HOSPITAL_STRING))
                return FlightAreaWarning.FlightAreaWarningType.HOSPITAL;

            else if (stringType.equals(SCHOOL_STRING))
                return FlightAreaWarning.FlightAreaWarningType.SCHOOL;

            else if (stringType.equals(CONTROLLED_AIRSPACE_STRING))
                return FlightAreaWarning.FlightAreaWarningType.CONTROLLED_AIRSPACE;

            else if (stringType.equals(PRISON_STRING))
                return FlightAreaWarning.FlightAreaWarningType.PRISON;

            else if (stringType.equals(HELIPORT_STRING))
                return FlightAreaWarning.FlightAreaWarningType.HELIPORT;

            else if (stringType.equals(POWER_PLANT_STRING))
                return FlightAreaWarning.FlightAreaWarningType.POWER_PLANT;

            else if (stringType.equals(AIRPORT_STRING))
                return FlightAreaWarning.FlightAreaWarningType.AIRPORT;

            else if (stringType.equals(HOSPITAL_STRING))
                return FlightAreaWarning.FlightAreaWarningType.HOSPITAL;

            else if (stringType.equals(SPECIAL_USE_AIRSPACE_STRING))
                return FlightAreaWarning.FlightAreaWarningType.SPECIAL_USE_AIRSPACE;

            else {
                throw new MalformedHazardException("Unknown hazard type: " + stringType);
            }
        }








        @Override
        public int hashCode() {
            // Sums the name's and the location's hash codes, the same two fields that equals
            // compares.
            return mName.hashCode() + mLocation.hashCode();
        }


        public LatLng getLocation() {
            return mLocation;
        }


        public String getName() {
            return mName;
        }


        public String getColor() {
            return mColor;
        }


        public JSONObject getProperties() {
            return mProperties;
        }
    }








    /**
     * One straight segment between two points, with a warning type derived from its road group's
     * size code.
     */
    public static class RoadHazard extends Hazard {
        private final LatLng mStart;
        private final LatLng mEnd;




        public RoadHazard(LatLng start, LatLng end, int roadSize) {
            mStart = start;
            mEnd = end;

            mType = getTypeFromRoadSize(roadSize);

       }



       /**
        * Maps the server's size code: 2 is ROAD_LARGE, 1 is ROAD_MEDIUM and 0 is ROAD_SMALL; any
        * other code, such as 3 or -1, is logged and treated as ROAD_SMALL, so the segment is still
        * kept.
        */
       private FlightAreaWarning.FlightAreaWarningType getTypeFromRoadSize(int roadSize) {
            if (roadSize == 2)
                return FlightAreaWarning.FlightAreaWarningType.ROAD_LARGE;

           else if (roadSize == 1)
                return FlightAreaWarning.FlightAreaWarningType.ROAD_MEDIUM;

           else if (roadSize == 0)
                return FlightAreaWarning.FlightAreaWarningType.ROAD_SMALL;

           else {
               DebugLog.write(TAG, String.format("Unknown road size: %d", roadSize));
               return FlightAreaWarning.FlightAreaWarningType.ROAD_SMALL;
           }
       }





        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;

            if ( ! (obj instanceof RoadHazard))
                return false;

            if (obj == this)
                return true;

            // Equal when both start points and both end points match under
            // GeoUtils.differentLocations; direction matters, so a segment and its reverse are
            // unequal unless the two ends coincide.
            return !GeoUtils.differentLocations(((RoadHazard) obj).mStart, this.mStart) && !GeoUtils.differentLocations(((RoadHazard) obj).mEnd, this.mEnd);
        }





        @Override
        public int hashCode() {
            // Sum of both endpoint hash codes, covering the same fields as equals.
            return mStart.hashCode() + mEnd.hashCode();
        }


        public LatLng getStart() {
            return mStart;
        }


        public LatLng getEnd() {
            return mEnd;
        }
    }






    /**
     * Thrown from within this class for an unknown type string or an unrecognized properties
     * value; parseHazards and parseAirportAirspaces catch it and skip the entry.
     */
    public static class MalformedHazardException extends Exception {
        MalformedHazardException(String message) {
            super(message);
        }
    }






    /**
     * Shared base holding the warning type; mType has no value until a subclass constructor sets
     * it, which PointHazard does from its JSON type and RoadHazard from its road size.
     */
    abstract static class Hazard {
        FlightAreaWarning.FlightAreaWarningType mType;

        FlightAreaWarning.FlightAreaWarningType getHazardType() {
            return mType;
        }
    }






    /**
     * Scans every hazard in the database and builds an airspace only for HELIPORT types; a
     * heliport whose airspace cannot be built is logged by name and left out, so the result can be
     * shorter than the number of heliports.
     */
    private static ArrayList<HeliportAirspace> generateHeliportAirspaces(PointHazardsDB hazards) {
        ArrayList<HeliportAirspace> heliports = new ArrayList<>();

        for (PointHazard current : hazards.getAll()){
            if (current.mType == FlightAreaWarning.FlightAreaWarningType.HELIPORT) {
                try {
                    heliports.add(new HeliportAirspace(current));
                } catch (GeoUtils.InvalidPolygonException | HeliportAirspace.InvalidHeliportException | ParseException e) {
                    DebugLog.write(TAG, "Couldn't create heliport polygon for: " + current.getName());
                }
            }
        }

        return heliports;
    }




    /**
     * Each element is an array [WKT polygon, name, class, floor in meters]. The WKT is validated
     * before the other fields are read, and any failure logs the element and skips it, so one bad
     * airspace does not lose the rest.
     */
    private static ArrayList<FAAAirspace> parseAirportAirspaces(JSONArray airportAirspaceJson) {
        ArrayList<FAAAirspace> airportAirspaces = new ArrayList<>();

        for (int i = 0; i < airportAirspaceJson.length(); i++) {
            try {
                JSONArray currentAirspace = airportAirspaceJson.getJSONArray(i);

                String polygonAsWkt = currentAirspace.getString(0);
                throwExceptionIfPolygonWktIllegal(polygonAsWkt);

                String airspaceName = currentAirspace.getString(1);
                String airspaceClass = currentAirspace.getString(2);
                double floorMeters = currentAirspace.getDouble(3);

                airportAirspaces.add(new FAAAirspace(polygonAsWkt, airspaceName, airspaceClass, floorMeters));
            } catch (JSONException | MalformedHazardException | ParseException | GeoUtils.InvalidPolygonException e) {

                try {
                    DebugLog.write(TAG,
                            "Couldn't convert to airspace: " + airportAirspaceJson.getJSONArray(i).toString(), e);
                } catch (JSONException je) {
                    DebugLog.write(TAG, "Couldn't get json array from jsonarray", je);
                }
            }
        }
        return airportAirspaces;
    }



    /**
     * Builds a polygon only to see whether it throws; the polygon itself is discarded.
     */
    private static void throwExceptionIfPolygonWktIllegal(String polygonAsWkt) throws ParseException, GeoUtils.InvalidPolygonException {
        GeoUtils.initPolygon(polygonAsWkt);
    }



    /**
     * The low-resolution airspace list is made only of entries that parseAirportAirspaces
     * accepted, widened to the Airspace type that AirspacesDB takes.
     */
    private static AirspacesDB parseAirspaces(JSONArray airspaceJsonBundle) {
        DebugLog.write(TAG, "Airspace json: " + airspaceJsonBundle.toString());


        ArrayList<FAAAirspace> airportAirspaces = parseAirportAirspaces(airspaceJsonBundle);

        // Put all of the airspaces into a single living array
        ArrayList<Airspace> livingAirspaces = new ArrayList<>(airportAirspaces);

        return new AirspacesDB(livingAirspaces);
    }




    /**
     * High-resolution airspaces come only from heliport hazards, not from any airspace polygons in
     * the reply.
     */
    private static AirspacesDB getPointHazardAirspaces(PointHazardsDB hazards) {
        ArrayList<HeliportAirspace> heliportAirspaces = generateHeliportAirspaces(hazards);
        ArrayList<Airspace> livingAirspaces = new ArrayList<>(heliportAirspaces);
        return new AirspacesDB(livingAirspaces);
    }








    /*
    -------------------------------------------------------------------------------------------------------------------
                                                    Server requests
    -------------------------------------------------------------------------------------------------------------------
    */

    /**
     * <p>
     *     Queries online servers for detailed environmental data in the requested area, and notifies
     *     responseListener with the parsed data upon receiving it.
     * </p>
     *
     * @param responseListener listener to notify once data is received
     * @param errorListener listener to notify if an error occurs and data is not received
     * @param requestedCircle region to get data for
     */
    public static void getHighResolutionHazards(final HazardRequestListener responseListener,
                                                 final ErrorListener errorListener,
                                                 final GeoCircle requestedCircle) {

        DebugLog.write(TAG, String.format("Getting high res point hazards: %f - %f", requestedCircle.getCenter().getLongitude(), requestedCircle.getCenter().getLatitude()));
        CommunicatorSingleton communicator = CommunicatorSingleton.getCommunicator();


        // Runs on the thread Volley delivers results on and only logs before handing parsing to
        // AsyncTask.execute, so JSON parsing and database building happen off that thread and the
        // listeners are called from the background task.
        Response.Listener<JSONObject> successResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                DebugLog.write(
                        TAG,
                        String.format("Received high res point hazards response: %f - %f",
                                requestedCircle.getCenter().getLongitude(),
                                requestedCircle.getCenter().getLatitude())
                );


                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        parseHighResolutionHazardsResponse(requestedCircle, responseListener, errorListener, response);
                    }
                });
            }
        };




        // Network or server failures skip parsing and go straight to errorListener with the Volley
        // message.
        Response.ErrorListener errorResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.write(
                        TAG,
                        String.format("Error receiving response: %f - %f",
                                requestedCircle.getCenter().getLongitude(),
                                requestedCircle.getCenter().getLatitude())
                );

                printServerError(errorListener, error, requestedCircle);
            }
        };








        // Query parameters carry the circle's center and radius; a URL the communicator cannot
        // build is reported to errorListener on the calling thread before this method returns.
        try {
            communicator.addToQueue(communicator.getHazardServerUrl("/high_res"),
                                    null,
                                    getHazardRequestParams(requestedCircle.getCenter().getLatitude(),
                                                            requestedCircle.getCenter().getLongitude(),
                                                            requestedCircle.getRadiusMeters()),
                                    Request.Method.GET,
                                    successResponse,
                                    errorResponse,
                                    "");
        } catch (MalformedURLException e) {
            DebugLog.write(TAG, "Malformed URL", e);
            errorListener.onErrorResponse("Malformed url, couldn't send request", requestedCircle);
        }
    }






    /**
     * <p>
     *     Queries online servers for rough environmental data in the requested area, and notifies
     *     responseListener with the parsed data upon receiving it.
     * </p>
     *
     * @param responseListener listener to notify once data is received
     * @param errorListener listener to notify if an error occurs and data is not received
     * @param requestedCircle region to get data for
     */
    public static void getLowResolutionHazards(final HazardRequestListener responseListener,
                                                final ErrorListener errorListener,
                                                final GeoCircle requestedCircle) {

        DebugLog.write(TAG, String.format("Getting low res point hazards: %f - %f", requestedCircle.getCenter().getLongitude(), requestedCircle.getCenter().getLatitude()));

        CommunicatorSingleton communicator = CommunicatorSingleton.getCommunicator();


        // Same flow as the high-resolution request, except the reply is parsed by
        // parseLowResolutionHazardsResponse into airspaces only.
        Response.Listener<JSONObject> successResponse = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                DebugLog.write(TAG, String.format("Received low res point hazards response: %f - %f", requestedCircle.getCenter().getLongitude(), requestedCircle.getCenter().getLatitude()));

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        parseLowResolutionHazardsResponse(requestedCircle, responseListener, errorListener, response);
                    }
                });
            }
        };


        Response.ErrorListener errorResponse = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.write(TAG, String.format("Error receiving response: %f - %f", requestedCircle.getCenter().getLongitude(), requestedCircle.getCenter().getLatitude()));

                printServerError(errorListener, error, requestedCircle);
            }
        };




        try {
            // Requests the /low_res path with the same parameters as /high_res; only the path and
            // the parser differ.
            communicator.addToQueue(communicator.getHazardServerUrl("/low_res"),
                                        null,
                                        getHazardRequestParams(requestedCircle.getCenter().getLatitude(),
                                                                requestedCircle.getCenter().getLongitude(),
                                                                requestedCircle.getRadiusMeters()),
                                        Request.Method.GET,
                                        successResponse,
                                        errorResponse,
                                        "");
        } catch (MalformedURLException e) {
            DebugLog.write(TAG, "Malformed URL", e);
            errorListener.onErrorResponse("Malformed url, couldn't send request", requestedCircle);
        }
    }









    /**
     *
     * @param latitude of circle center point
     * @param longitude of circle center point
     * @param radiusMeters of requested circle
     * @return GET request params in a usable map form
     */
    private static Map<String, String> getHazardRequestParams(double latitude, double longitude, double radiusMeters) {
        // Values use Java's default double text, so a 7000 meter radius is sent as radius=7000.0
        // and a latitude of 32.5 as lat=32.5; request_type is always point_safety for both
        // resolutions.
        HashMap<String, String> params = new HashMap<>();
        params.put("request_type", "point_safety");
        params.put("lat", String.valueOf(latitude));
        params.put("lng", String.valueOf(longitude));
        params.put("radius", String.valueOf(radiusMeters));

        return params;
    }
}
