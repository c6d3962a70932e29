/*
 * Draws one polygon hazard on a GoogleMap as a filled polygon whose style depends on the hazard
 * type. For TFR and prohibited airspace, drawAirspace also starts a background task that computes
 * diagonal hatch lines inside the polygon. Those lines are added hidden on the main thread, and
 * updateDiagonalLines then shows a subset sized to the current zoom. updateDiagonalLines does
 * nothing until the task has delivered lines. removeAirspaceDrawing takes everything off the map
 * and resets the zoom state so a later drawAirspace starts fresh.
 */
package com.brivirex.calnemex.data.model.map;

import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning.FlightAreaWarningType;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoUtils;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.PolygonHazard;
import com.brivirex.skywatchutils.DebugLog;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Map drawing of an airspace hazard
 */

public class MapAirspace {

    private static final String TAG = "MapAirspace";

    /**
     * Colour strings in #AARRGGBB form for Color.parseColor, with the alpha in the first two hex
     * digits.
     */
    private static final String GREY = "#7dd3d3d3";
    private static final String BLACK = "#ff000000";
    private static final String RED = "#4dff7700";
    private static final String YELLOW = "#4df4dc42";
    /**
     * About 424.3; the background task multiplies it back by the square root of two, so GeoUtils
     * receives a spacing of exactly 600.
     */
    private static final double DISTANCE_BETWEEN_DIAGONAL_LINES = 600.0 / Math.sqrt(2.0);
    private static final int WANTED_LINES_ON_SCREEN = 10;
    private static final PatternItem DASH = new Dash(20);
    private static final PatternItem GAP = new Gap(20);
    private static final List<PatternItem> PATTERN_POLYGON_ALPHA = Arrays.asList(GAP, DASH);

    /**
     * Null until the background task finishes. It is set only in onPostExecute and cleared in
     * removeAirspaceDrawing.
     */
    ArrayList<Polyline> mLines;
    private DiagonalsDrawAsyncTask mDiagonalsDrawAsyncTask;
    // current drawing on the map
    private Polygon mPolygon = null;
    /**
     * -1 means no zoom has been applied to the current lines yet, so the first line update always
     * runs.
     */
    double mLastZoomLevel = -1;
    private final PolygonHazard mHazard;
    private final GoogleMap mMap;

    public MapAirspace(GoogleMap map, PolygonHazard polygonHazard) {
        mHazard = polygonHazard;
        mMap = map;
    }

    private class DiagonalsDrawAsyncTask extends AsyncTask<String, String, ArrayList<PolylineOptions>> {

        @Override
        protected ArrayList<PolylineOptions> doInBackground(String... params) {
            // calculate diagonal lines filling the airspace, to make it more visibile
            String polygonAsWkt = mHazard.getMappableLocation().toText();
            // A null result means GeoUtils could not build the lines; onPostExecute then leaves
            // mLines as it was.
            MultiLineString diagonalLines = GeoUtils.getDiagonalLinesInPolygon(polygonAsWkt, DISTANCE_BETWEEN_DIAGONAL_LINES * Math.sqrt(2.0));
            if (diagonalLines == null) {
                DebugLog.write(TAG,"Error creating diagonal lines filling in polygon: " + polygonAsWkt);
                return null;
            }
            ArrayList<PolylineOptions> result = new ArrayList<>();


            for (int i = 0; i < diagonalLines.getNumGeometries(); i++) {
                LineString line = (LineString) diagonalLines.getGeometryN(i);

                // Each line starts hidden so that only updateDiagonalLines decides which ones
                // appear.
                PolylineOptions opts = new PolylineOptions()
                        .width(3.0f)
                        // ARGB semi-transparent grey
                        .color(0x99888888)
                        .visible(false);
                for (Coordinate c : line.getCoordinates()) {
                    // JTS coordinates hold longitude in x and latitude in y, hence the swap for
                    // LatLng.
                    LatLng loc = new LatLng(c.y, c.x);
                    opts.add(loc);
                }
                result.add(opts);
            }
            return result;
        }
        @Override
        protected void onPostExecute(ArrayList<PolylineOptions> result) {
            // AsyncTask runs this on the main thread, where map objects may be added. A task
            // cancelled by removeAirspaceDrawing does not reach this method, so its lines never
            // appear.
            if (result == null) {
                return;
            }

            mLines = new ArrayList<>();

            for (PolylineOptions opt : result) {
                mLines.add(mMap.addPolyline(opt));
            }

            // Right after new lines are made, mLastZoomLevel is -1, so this first pass always sets
            // their visibility.
            updateDiagonalLines();

        }

    }

    /**
     * Shows the first line, then a line only when it lies at least the wanted distance past the
     * last shown one. For example, with 600 m wanted, 1 x 424.3 falls short and 2 x 424.3 = 848.5
     * passes, so every second line is shown.
     */
    public void updateDiagonalLines() {

        // we are adding diagonal lines in a background tread - it is possible that we haven't finished
        // all lines creations when the current map zoom level changes
        if (mLines == null || mLines.isEmpty()) {
            return;
        }

        if (!isItTimeToUpdateLines()) {
            return;
        }
        double wantedDistanceBetweenLines = getDesiredDistanceBetweenDiagonalLines();

        int lastPickedIndex = 0;
        for (int i = 0; i < mLines.size(); i++) {
            // Spacing is counted in line indices from the last shown line, not from the previous
            // line.
            if (i == 0 || DISTANCE_BETWEEN_DIAGONAL_LINES * (i - lastPickedIndex) >= wantedDistanceBetweenLines) {
                mLines.get(i).setVisible(true);
                lastPickedIndex = i;
            } else {
                mLines.get(i).setVisible(false);
            }

        }
    }

    /**
     * Takes the longer visible side, divides it into the wanted number of lines and applies the
     * same square root of two factor. Example: a 17000 long side gives 1700 / 1.414 = 1202.1, so 2
     * x 424.3 falls short and 3 x 424.3 = 1272.8 passes, showing every third line.
     */
    private double getDesiredDistanceBetweenDiagonalLines() {
        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        double visibleWidth = GeoUtils.getDistance(bounds.southwest.latitude, bounds.southwest.longitude, bounds.southwest.latitude, bounds.northeast.longitude);
        double visibleHeight = GeoUtils.getDistance(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.southwest.longitude);
        return (Math.max(visibleWidth, visibleHeight) / WANTED_LINES_ON_SCREEN) / Math.sqrt(2.0);
    }

    /**
     * The change is measured against the last zoom actually applied, so slow drifts add up. From
     * 14, zoom 15 gives 1/15 = 0.067 and is skipped, while zoom 16 gives 2/16 = 0.125 and triggers
     * an update that stores 16.
     */
    private boolean isItTimeToUpdateLines() {
        double currentZoom = mMap.getCameraPosition().zoom;
        // skip the update while the zoom changed by less than 10%
        if (mLastZoomLevel != -1 && (Math.abs(currentZoom - mLastZoomLevel) / currentZoom < 0.1)) {
            return false;
        }
        mLastZoomLevel = currentZoom;
        return true;
    }

    public void drawAirspace() {
        // Only draws once; further calls do nothing until removeAirspaceDrawing clears mPolygon.
        if (mPolygon == null) {
            DebugLog.write(TAG,"Adding drawing of primary airspace: " + mHazard.getName());

            PolygonOptions polyOpts = new PolygonOptions()
                    .strokeWidth(0.0f)
                    .strokeJointType(JointType.ROUND);

            com.vividsolutions.jts.geom.Polygon basePolygon = mHazard.getMappableLocation();


            if(mHazard.getType() == FlightAreaWarningType.AIRPORT_PRIMARY_AIRSPACE || mHazard.getType() == FlightAreaWarningType.HELIPORT_AIRSPACE) {
                DebugLog.write(TAG,"red airspace: " + mHazard.getType());
                polyOpts.fillColor(Color.parseColor(RED));
            }
            else if (mHazard.getType() == FlightAreaWarningType.AIRPORT_SECONDARY_AIRSPACE || mHazard.getType() == FlightAreaWarningType.SPECIAL_USE_AIRSPACE){
                DebugLog.write(TAG,"yellow airspace: " + mHazard.getType());
                polyOpts.fillColor(Color.parseColor(YELLOW));
            }
            else if (mHazard.getType() == FlightAreaWarningType.TFR || mHazard.getType() == FlightAreaWarningType.PROHIBITED_AIRSPACES){
                DebugLog.write(TAG,"forbidden airspace: " + mHazard.getType());
                // fill in the polygon with diagonal lines
                fillHazardWithDiagonalLines();
                polyOpts = new PolygonOptions()
                        .fillColor(Color.parseColor(GREY))
                        .strokePattern(PATTERN_POLYGON_ALPHA)
                        .strokeColor(Color.parseColor(BLACK));
            }
            else {
                DebugLog.write(TAG,"Hazard with no airspace");
                // Any other hazard type throws before anything is added to the map, so mPolygon
                // stays null.
                throw new IllegalArgumentException("Hazard with no airspace");
            }


            // The outer ring and holes are added after the style is chosen, so every style
            // receives the same geometry.
            polyOpts.addAll(getOuterRing(basePolygon));
            for (ArrayList<LatLng> innerHole : getHoles(basePolygon)) {
                polyOpts.addHole(innerHole);
            }
            mPolygon = mMap.addPolygon(polyOpts);
        }

    }

    private void fillHazardWithDiagonalLines() {
        mDiagonalsDrawAsyncTask = new DiagonalsDrawAsyncTask();
        mDiagonalsDrawAsyncTask.execute();
    }

    /**
     * Returns an empty list for a polygon without interior rings; each hole uses the same x/y to
     * LatLng swap as the outer ring.
     */
    private static ArrayList<ArrayList<LatLng>> getHoles(com.vividsolutions.jts.geom.Polygon polygon) {
        ArrayList<ArrayList<LatLng>> results = new ArrayList<>();
        if (polygon.getNumInteriorRing() > 0) {
            for (int j = 0; j < polygon.getNumInteriorRing(); j++) {
                ArrayList<LatLng> innerResults = new ArrayList<>();
                LineString innerLine = polygon.getInteriorRingN(j);
                for (Coordinate c : innerLine.getCoordinates()) {
                    innerResults.add(new LatLng(c.y, c.x));
                }
                results.add(innerResults);
            }
        }
        return results;
    }

    private static ArrayList<LatLng> getOuterRing(com.vividsolutions.jts.geom.Polygon polygon) {
        ArrayList<LatLng> results = new ArrayList<>();

        for (Coordinate c : polygon.getExteriorRing().getCoordinates()) {
            results.add(new LatLng(c.y, c.x));
        }
        return results;
    }

    /**
     * Removes both the polygon and the diagonal lines, and cancels lines still being made. After
     * this, drawAirspace will draw again.
     */
    synchronized void removeAirspaceDrawing() {
        if (mPolygon != null) {
            DebugLog.write(TAG,"Removing drawing of primary airspace: " + mHazard.getName());
            mPolygon.remove();
            mPolygon = null;
        }
        if (mDiagonalsDrawAsyncTask != null) {
            // cancel(false) lets a running background computation finish but stops its result from
            // being added to the map.
            mDiagonalsDrawAsyncTask.cancel(false);
        }

        if (mLines != null && mLines.size() > 0) {

            for (Polyline pl : mLines) {
                pl.remove();
            }
            mLines = null;
            // Resetting to -1 makes the next set of lines update visibility at once, whatever the
            // zoom.
            mLastZoomLevel = -1;
        }
    }

}
