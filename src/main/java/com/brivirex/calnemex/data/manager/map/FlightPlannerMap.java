/*
 * Lets the user outline a flight area on a Google map, or fall back to a default zone, and keeps
 * hazard caches, flight-area safety analysis and a weather summary in step with the camera. While
 * editing is on, map or marker taps add vertices, and the third tap inserts a midpoint on each
 * edge to make a six-vertex polygon. That polygon is then drawn, analysed, broadcast and
 * snapshotted. Dragging a vertex redraws live and is checked on release, and an illegal shape is
 * restored from the snapshot. Camera moves flow into updateAfterPositionChange, which decides
 * which caches, notifications, analysis and weather requests to run. Previously insured areas are
 * drawn as a separate overlay on the main thread.
 */
package com.brivirex.calnemex.data.manager.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.SphericalUtil;
import com.brivirex.calnemex.data.SafeFlightLibSingleton;
import com.brivirex.calnemex.data.model.map.WeatherIcon;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaSafety;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoUtils;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.MappableHazard;
import com.brivirex.safety_library.utils.SafetyConfig;
import com.brivirex.galmevel_server_communication.WeatherApiSingleton;
import com.brivirex.skywatchutils.ColorUtils;
import com.brivirex.skywatchutils.DebugLog;
import com.brivirex.skywatchutils.DefaultExecutorSupplier;
import com.brivirex.skywatchutils.EmptySubject;
import com.brivirex.skywatchutils.FirebaseLogEvent;
import com.brivirex.skywatchutils.FirebaseSingleton;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the SafetyMap hooks for deciding when to analyse, reacting to camera changes, clearing
 * the high-resolution view, reporting loading and starting analysis so that a user-drawn polygon
 * can replace the default zone.
 */
public class FlightPlannerMap extends SafetyMap {
    private static final String TAG = "FlightPlannerMap";

    /**
     * Action names for broadcasts sent through mContext: creation fires once a polygon is first
     * built, update fires on every analyzePolygon call, and zoom fires from notifyZoomChange.
     */
    public static final String POLYGON_CREATED_INTENT = "polygon_created";
    public static final String POLYGON_UPDATED_INTENT = "polygon_updated";
    public static final String MAP_ZOOM_CHANGED_INTENT = "map_zoom_changed_intent";

    /**
     * Every call to setMapCenter resets the camera to this zoom, whatever the current zoom is.
     */
    private static final float DEFAULT_ZOOM = 15f;

    /**
     * Keys shared by onSaveInstanceState and onRestoreInstanceState, so both must use the same
     * strings.
     */
    private static final String POLYGON_STATE_KEY = "polygon_state";
    private static final String POSITION_STATE_KEY = "location_state";
    private static final String DEFAULT_POLYGON_STATE_KEY = "defualt_polygon_state";

    /**
     * mEditingPolygon gates whether map taps add vertices and is flipped by
     * toggleShapeEditingButtons. mDraggingPolygon is true only between drag start and drag end.
     */
    private boolean mEditingPolygon = false;
    private boolean mDraggingPolygon = false;

    /**
     * Emits after a drag ends on a legal polygon, before the redraw and analysis that follow.
     */
    public final PublishSubject<EmptySubject> markerDraggedSuccesfully = PublishSubject.create();
    public final PublishSubject<WeatherIcon> weatherSummaryUpdated = PublishSubject.create();

    /**
     * Vertex markers in ring order; their live positions are the polygon used for drawing, WKT,
     * area checks, analysis and saved state.
     */
    private ArrayList<Marker> mPolygonVertexes = new ArrayList<>();

    /**
     * Positions of the last accepted shape, index-aligned with mPolygonVertexes, which
     * revertPolygonState copies back after an illegal drag.
     */
    private ArrayList<LatLng> mPolygonLocationMemory = new ArrayList<>();

    private Polygon mPolygon = null;
    /**
     * The three icons are built together on the first createMarker call: blue for normal, red
     * while dragged, transparent when editing is off.
     */
    private BitmapDescriptor mDefaultIcon = null;
    private BitmapDescriptor mClearIcon = null;
    private BitmapDescriptor mSelectedIcon = null;

    /**
     * True while the default flight zone is in use. Custom drawing, recolouring and map taps are
     * then skipped, and analysis goes to the base class.
     */
    private boolean mDefaultPolygon = true;
    private boolean mCameraAnimationRunning = false;

    /**
     * Fill captured at drag start, because the fill is set to 0 for the whole drag and must be put
     * back on release.
     */
    private int mLastUsedFillColor = 0;

    /**
     * Camera position of the last weather request and the text of its "currently" object. Both are
     * nulled when zoomed out too far, so the next qualifying move queries again.
     */
    CameraPosition mLastWeatherUpdatePosition = null;
    String mLastWeather = null;

    /**
     * Overlay for an already insured area; addExistingInsuranceAirspace removes both before
     * drawing one, so at most one is set afterwards.
     */
    private Polygon mExistingPolygonInsurance = null;
    private Circle mExistingCircleInsurance = null;

    private static final int EXISTING_INSURANCE_COLOR = 0x4d6faa7c;

    /**
     * Routes a tap on a marker through the same path as a map tap, so tapping a vertex only adds a
     * marker at that spot while fewer than three exist.
     */
    private final GoogleMap.OnMarkerClickListener mMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            //Treat a tap on a marker as a tap on the map at its position
            mMapClickListener.onMapClick(marker.getPosition());
            // Returning true consumes the click, so the map does not run its default marker
            // behaviour of moving the camera and opening an info window.
            return true;
        }
    };

    /**
     * Drag lifecycle: start turns the vertex red and hides the fill, every move reshapes the
     * polygon, and end restores the fill, then either reverts or accepts, analyses and snapshots
     * the shape.
     */
    private GoogleMap.OnMarkerDragListener mMarkerDragListener = new GoogleMap.OnMarkerDragListener() {
        @Override
        public void onMarkerDragStart(Marker marker) {
            mDraggingPolygon = true;
            marker.setIcon(mSelectedIcon);
            // With fewer than three vertices there is no polygon to reshape or recolour, so only
            // the icon changes.
            if (mPolygonVertexes.size() < 3)
                return;
            redrawPolygon();
            // The current fill must be read before setPolygonColor(0) below overwrites it.
            mLastUsedFillColor = mPolygon.getFillColor();
            setPolygonColor(0);
        }

        @Override
        public void onMarkerDrag(Marker marker) {
            // redrawPolygon returns early in custom mode with fewer than three vertices, so early
            // drags only move the marker.
            redrawPolygon();
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            mDraggingPolygon = false;
            marker.setIcon(mDefaultIcon);
            if (mPolygonVertexes.size() < 3)
                return;
            // The fill comes back before the legality check, so a reverted polygon also regains
            // its colour.
            setPolygonColor(mLastUsedFillColor);
            //Undo the drag if it made the polygon invalid
            if (!isPolygonLegal()) {
                // The snapshot is left unchanged, so repeated illegal drags all return to the same
                // last accepted shape.
                revertPolygonState();
                return;
            }
            markerDraggedSuccesfully.onNext(EmptySubject.INSTANCE);
            redrawPolygon();
            analyzePolygon();
            // Only a legal drag reaches this line, so the memory always holds a shape that passed
            // isPolygonLegal or was built by a tap or restore.
            savePolygonState();
        }
    };

    private GoogleMap.OnCameraMoveListener mCameraMovedListener = new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
            // While a programmatic move is animating, only zoom listeners are told. The full
            // refresh runs once, forced, from the animation-finished callback in
            // clearAirspaceAndSetCamera.
            mCameraMoving = true;
            if (!mCameraAnimationRunning)
                updateAfterPositionChange(false);
            else
                notifyZoomChange();
        }
    };

    private GoogleMap.OnMapClickListener mMapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(@NonNull LatLng point) {
            DebugLog.write(TAG, "Map click listener called with: " + point.toString());
            // A tap adds a vertex only when editing a custom polygon, the last update was not too
            // far out, and fewer than three vertices exist. Because the third tap grows the ring
            // to six, later taps are ignored until clearPolygon.
            if (mEditingPolygon && !mDefaultPolygon) {
                if (isLastZoomTooSmall())
                    return;
                if (mPolygonVertexes.size() < 3) {
                    DebugLog.write(TAG, point.toString());
                    addPolygonMarker(point);
                }
            }
        }
    };

    /**
     * Registering here replaces any camera-move, click, drag or marker-click listener set earlier
     * on the same GoogleMap; discount is passed straight to SafetyMap.
     */
    public FlightPlannerMap(GoogleMap map, Context context, double discount) {
        super(map, context, discount);
        mMap.setOnCameraMoveListener(mCameraMovedListener);
        mMap.setOnMapClickListener(mMapClickListener);
        mMap.setOnMarkerDragListener(mMarkerDragListener);
        mMap.setOnMarkerClickListener(mMarkerClickListener);
    }

    /**
     * Stores positions rather than markers, so later drags of the same markers do not alter the
     * snapshot.
     */
    public void savePolygonState(){
        mPolygonLocationMemory.clear();
        for (Marker m : mPolygonVertexes){
            mPolygonLocationMemory.add(m.getPosition());
        }
    }

    /**
     * Restores positions by index, so it relies on the memory holding one entry per vertex. Every
     * successful change calls savePolygonState, which keeps that true. With an empty memory
     * nothing is reverted.
     */
    public void revertPolygonState(){
        // revertPolygonState restores by index, so the memory needs one entry per current vertex.
        if (mPolygonLocationMemory.isEmpty())
            return;
        for (int i = 0; i < mPolygonLocationMemory.size(); i++){
            mPolygonVertexes.get(i).setPosition(mPolygonLocationMemory.get(i));
        }
        redrawPolygon();
    }

    /**
     * Reports visible if either the filled shape or any single vertex marker is shown.
     */
    public boolean isPolygonVisible(){
        if (mPolygon != null && mPolygon.isVisible())
            return true;

        if (mPolygonVertexes != null) {
            for (Marker m : mPolygonVertexes) {
                if (m.isVisible())
                    return true;
            }
        }
        return false;
    }

    public void setPolygonVisibility(boolean visibility){
        if (mPolygon != null)
            mPolygon.setVisible(visibility);
        if (mPolygonVertexes != null) {
            for (Marker m : mPolygonVertexes) {
                m.setVisible(visibility);
            }
        }
    }

    /**
     * Builds a new list on each call, in vertex order, from the markers' current positions.
     */
    public ArrayList<LatLng> getPolygonPoints(){
        ArrayList<LatLng> markerBasedPolygonPoints = new ArrayList<>();
        for (Marker m : mPolygonVertexes){
            markerBasedPolygonPoints.add(m.getPosition());
        }
        return markerBasedPolygonPoints;
    }

    /**
     * Returns a shallow copy, so callers cannot add to or remove from the stored snapshot.
     */
    public ArrayList<LatLng> getSavedStatePolygonPoints(){
        return (ArrayList)mPolygonLocationMemory.clone();
    }

    /**
     * Throws GeoUtils.InvalidPolygonException when the library cannot build a polygon from the
     * closed ring, which isPolygonLegal treats as illegal.
     */
    public String getPolygonAsWkt() throws GeoUtils.InvalidPolygonException{
        ArrayList<Location> polygonLocations = getPolygonLocations();
        return GeoUtils.initPolygon(polygonLocations).toText();
    }

    /**
     * Returns an empty list with no vertices, otherwise n+1 entries. For example, six vertices
     * give seven locations, and the last is the same object as the first.
     */
    private ArrayList<Location> getPolygonLocations(){
        ArrayList<Location> markerBasedPolygonPoints = new ArrayList<>();
        if (mPolygonVertexes.isEmpty()) {
            return markerBasedPolygonPoints;
        }

        for (Marker m : mPolygonVertexes){
            Location l = new Location("Polygon");
            l.setLongitude(m.getPosition().longitude);
            l.setLatitude(m.getPosition().latitude);
            markerBasedPolygonPoints.add(l);
        }
        //Add first item to end, to show polygon as closed
        markerBasedPolygonPoints.add(markerBasedPolygonPoints.get(0));
        return markerBasedPolygonPoints;
    }

    //Moves the camera to the given location at the default zoom, clearing the current airspace first
    public void setMapCenter(LatLng newLocation, boolean animatedMotion){
        DebugLog.write(TAG, "Updating map center");
        // Either null check ends the call before the cache is cleared or the camera moves.
        if (mMap == null){
            DebugLog.write(TAG, "Map still null");
            return;
        }

        if (newLocation == null) {
            DebugLog.write(TAG, "New location null");
            return;
        }

        // Only target and zoom are set, so bearing and tilt take the builder's defaults.
        CameraPosition newPosition = new CameraPosition.Builder().target(newLocation).zoom(DEFAULT_ZOOM).build();
        clearAirspaceAndSetCamera(newPosition, animatedMotion);

    }

    /**
     * Clears the high-resolution view and flags an animation, then refreshes at once if the camera
     * is already there, or animates. The callback clears the flag on cancel, and on finish it runs
     * a forced update.
     */
    private void clearAirspaceAndSetCamera(CameraPosition position, boolean animatedMotion){
        DebugLog.write(TAG, String.format("Clearings Airspace and moving camera: %s %b", position.toString(), animatedMotion));
        mCameraAnimationRunning = true;
        GoogleMap.CancelableCallback updateDone = new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                mCameraAnimationRunning = false;
            }

            @Override
            public void onFinish() {
                // The no-argument Handler uses the looper of the thread running onFinish. The
                // forced update then runs as a later message, 5 ms after the callback returns.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.write(TAG, "Move animation done, loading");
                        mCameraAnimationRunning = false;
                        updateAfterPositionChange(true);
                    }
                }, 5);
            }
        };
        clearHighResolutionCache();
        // CameraPosition equality covers target, zoom, tilt and bearing, so any difference in
        // these goes through an animation.
        if (mMap.getCameraPosition().equals(position)){
            DebugLog.write(TAG, "Already at correct position, updating and leaving");
            mCameraAnimationRunning = false;
            updateAfterPositionChange(true);
            return;
        }
        // Only the animated branch pre-fills caches and fixes the duration at 3000 ms. The other
        // branch still animates, with the map's default duration.
        if (animatedMotion)
        {
            updateSafetyPreMove(position);
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 3000, updateDone);
        }
        else
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), updateDone);
    }

    //Estimates the area visible at the target position so both caches can be filled before the camera arrives
    private void updateSafetyPreMove(CameraPosition position){
        double BASE_ZOOM = 14;
        double BASE_ZOOM_DEGREES = 0.022;
        // Width in degrees doubles for each zoom step below 14: zoom 14 gives 0.022, zoom 15 gives
        // 0.011 and zoom 12 gives 0.088.
        double degrees = BASE_ZOOM_DEGREES * Math.pow(2, BASE_ZOOM - position.zoom);
        com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng cacheCenterLocation = new com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng(position.target.latitude, position.target.longitude);
        double xMeters = cacheCenterLocation.distanceTo(new com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng(position.target.latitude, position.target.longitude + degrees));

        //Adjust the radius to fit the screen, not a perfect solution, but ensures coverage
        DebugLog.write(TAG, "Updating safety pre move");

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // Scales the width by screen aspect ratio. On a 1080x1920 display, xMeters 1000 gives
        // yMeters of about 1778.
        double yMeters = xMeters * displayMetrics.heightPixels / displayMetrics.widthPixels;
        // The circle radius is the diagonal of the two spans; with 1000 and 1778 that is about
        // 2040 m.
        double radius = Math.sqrt(Math.pow(xMeters, 2) + Math.pow(yMeters, 2));
        GeoCircle circle = new GeoCircle(cacheCenterLocation, radius);
        DebugLog.write(TAG, "Updating cache, high resolution, pre move");
        DebugLog.write(TAG, "Updating cache, low resolution, pre move");
        mHighResolutionAirspaceCache.updateSafety(circle);
        mLowResolutionAirspaceCache.updateSafety(circle);
    }

    public boolean usingDefaultFlightZone(){
        return mDefaultPolygon;
    }

    public void enableMyLocationOnMap(){
        mMap.setMyLocationEnabled(true);
    }

    /**
     * True when no update has been recorded yet or when the zoom differs at all from the last
     * recorded update.
     */
    private boolean shouldUpdateZoom(CameraPosition newPosition){
        if (mLastUpdatedPosition == null){
            return true;
        }
        return newPosition.zoom != mLastUpdatedPosition.zoom;
    }

    @Override
    protected boolean shouldAnalyzeFlightArea(CameraPosition newPosition) {
        // Analysis is allowed at or above the high-resolution zoom threshold, and is refused below
        // it.
        return !(newPosition.zoom < MIN_ZOOM_FOR_HIGH_RESOLUTION_SAFETY_FEATURES);
    }

    @Override
    public void updateAfterPositionChange(boolean forceUpdate){
        CameraPosition position = mMap.getCameraPosition();
        DebugLog.write(TAG, "Camera changed to: " + position.toString());
        boolean updateZoom = shouldUpdateZoom(position);

        boolean updateHighResolutionAirspaceDataCache = shouldUpdateAirspaceDataCache(position, mHighResolutionAirspaceCache.getCacheGeoCircle(), MIN_ZOOM_FOR_HIGH_RESOLUTION_SAFETY_FEATURES);
        boolean updateLowResolutionAirspaceDataCache = shouldUpdateAirspaceDataCache(position, mLowResolutionAirspaceCache.getCacheGeoCircle(), MIN_ZOOM_FOR_LOW_RESOLUTION_SAFETY_FEATURES);
        boolean updateFlightSafety = shouldAnalyzeFlightArea(position);
        boolean clearSafetyInView = shouldClearViewedSafety(position);
        boolean shouldRedrawClearedHazards = shouldRedrawClearedHazards(position);
        boolean shouldUpdateWeather = shouldUpdateWeather(position);

        DebugLog.write(TAG, String.format("Updating for position: %b %b %b %b %b %b", updateZoom, updateHighResolutionAirspaceDataCache, updateLowResolutionAirspaceDataCache, updateFlightSafety, shouldUpdateWeather, forceUpdate));

        // Small pans that trigger nothing leave the reference unchanged, so the distance and zoom
        // checks keep measuring from the last update that did real work.
        if (updateZoom || updateHighResolutionAirspaceDataCache || updateLowResolutionAirspaceDataCache || updateFlightSafety || forceUpdate) {
            mLastUpdatedPosition = position;
        }

        // Redraws stored hazards when zooming in across the high-resolution threshold, as decided
        // by shouldRedrawClearedHazards.
        if (shouldRedrawClearedHazards || forceUpdate){
            mHazardMapper.showExistingHazards();
        }

        if (updateZoom || forceUpdate) {
            notifyZoomChange();
        }

        // Runs before the clearing branch, so low-resolution hazards still load when
        // high-resolution data is being cleared.
        if (updateLowResolutionAirspaceDataCache || forceUpdate) {
            updateLowResolutionSafetyCache();
        }

        // Returning here also skips the weather check for this camera event.
        if (clearSafetyInView && !forceUpdate){
            DebugLog.write(TAG, "Clearing for position change");
            clearHighResolutionCache();
            return;
        }

        // The high-resolution cache is not refilled while the last recorded zoom is too far out,
        // unless the update is forced.
        if ((updateHighResolutionAirspaceDataCache && !isLastZoomTooSmall()) || forceUpdate) {
            updateHighResolutionSafetyCache();
        }
        //These are the conditions for triggering an analysis run; they can be overridden by forceUpdate == true
        if (((updateHighResolutionAirspaceDataCache && updateFlightSafety) && !isPolygonTooBig() && !isLastZoomTooSmall()) || forceUpdate) {
            updateFlightZoneSafety();
        }

        // Weather has its own distance and zoom test and ignores forceUpdate.
        if (shouldUpdateWeather) {
            updateWeather();
        }
    }

    protected boolean shouldUpdateWeather(CameraPosition newPosition) {
        // Any missing position or target means there is nothing to compare against, so a query is
        // made.
        if (newPosition == null || mLastWeatherUpdatePosition == null || newPosition.target == null || mLastWeatherUpdatePosition.target == null){
            return true;
        }
        //Small twist here, because it is too large, we DO want to redo the query
        return SphericalUtil.computeDistanceBetween(newPosition.target, mLastWeatherUpdatePosition.target) > WEATHER_UPDATE_DISTANCE_THRESHOLD_METERS || isCurrentZoomTooSmall();
    }

    private void updateWeather(){
        DebugLog.write(TAG, "Updating weather");
        if (mMap.getCameraPosition() == null || mMap.getCameraPosition().target == null){
            DebugLog.write(TAG, "Camera null, not Updating weather");
            return;
        }

        if (isCurrentZoomTooSmall()) {
            weatherSummaryUpdated.onNext(WeatherIcon.DefaultValue);
            mLastWeatherUpdatePosition = null;
            mLastWeather = null;
            return;
        }

        // The position is recorded before the request goes out, so moves during the request
        // compare against it.
        mLastWeatherUpdatePosition = mMap.getCameraPosition();
        WeatherApiSingleton.getWeatherApiSingleton().requestWeatherAt(mLastWeatherUpdatePosition.target.latitude, mLastWeatherUpdatePosition.target.longitude, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response without a "currently" object or "icon" string lands in the catch,
                    // which sends the default icon and keeps the previous mLastWeather.
                    JSONObject currently = response.getJSONObject("currently");
                    String icon = currently.getString("icon");
                    weatherSummaryUpdated.onNext(WeatherIcon.from(icon));
                    mLastWeather = currently.toString();
                } catch (JSONException e) {
                    DebugLog.write(TAG, "Error when querying weather " + e);
                    weatherSummaryUpdated.onNext(WeatherIcon.DefaultValue);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.write(TAG, "Error when querying weather " + error);
                weatherSummaryUpdated.onNext(WeatherIcon.DefaultValue);
            }
        });
    }

    /**
     * Returns the JSON text of the last successful "currently" object, or null if none exists or
     * the map was zoomed out too far.
     */
    public String getWeatherDescription() { return mLastWeather; }

    /**
     * True only when crossing upward over the threshold; a zoom exactly at the threshold counts
     * for neither side. With threshold T, going from T-1 to T+0.5 is true and from T-1 to T is
     * false.
     */
    private boolean shouldRedrawClearedHazards(CameraPosition newPosition){
        if (mLastUpdatedPosition == null){
            return newPosition.zoom > MIN_ZOOM_FOR_HIGH_RESOLUTION_SAFETY_FEATURES;
        }
        return (mLastUpdatedPosition.zoom < MIN_ZOOM_FOR_HIGH_RESOLUTION_SAFETY_FEATURES) && (newPosition.zoom > MIN_ZOOM_FOR_HIGH_RESOLUTION_SAFETY_FEATURES);
    }

    //Updates the hazard display for the new zoom and broadcasts the change
    private void notifyZoomChange(){
        if (mMap == null)
        {
            return;
        }

        // The hazard mapper adjusts what it draws for the new zoom before listeners are told.
        mHazardMapper.onZoomLevelUpdated();

        Intent intent = new Intent(MAP_ZOOM_CHANGED_INTENT);
        mContext.sendBroadcast(intent);
    }

    @Override
    protected void clearHighResolutionCache(){
        DebugLog.write(TAG, "Clearing current airspace");

        try {
            // An interrupted wait leaves the map, warnings and state untouched.
            mUpdatingHazardCachesSemaphore.acquire();
        } catch (InterruptedException e) {
            DebugLog.write(TAG, "Failed to get mUpdatingHazardCachesSemaphore mutex, not updating flight space");
            return;
        }

        try {
            //Invalidate any running flight zone request
            mAirspaceSafety.getNextFlightZoneRequestId();

            //Clear the hazards on the screen
            DebugLog.write(TAG, "Calling clear airspace super");
            mHazardMapper.clearMappedHazards();

            //Clear any current intersections
            DebugLog.write(TAG, "Clearing current airspace, returned from super, clearing warnings");
            mAirspaceWarnings.clear();

            // Price, state and warnings are reset before notifyOfAirSpaceChange, so listeners see
            // the cleared values.
            mAirspaceQuotePrice = 0;

            mAirspaceState = FlightAreaSafety.AirspaceStates.SPACE_NOT_DEFINED;
            notifyOfAirSpaceChange();

            mUpdateFlightZoneRequested = false;
            changeMapLoadingStatus();

        } finally {
            // The permit is released even if a step above throws.
            mUpdatingHazardCachesSemaphore.release();
        }
    }

    /**
     * Has no effect without a drawn polygon or while using the default zone.
     */
    public void setPolygonColor(int color){
        if (mPolygon == null || mDefaultPolygon)
            return;
        mPolygon.setFillColor(color);
    }

    /**
     * Removes markers and the shape from the map but leaves the saved snapshot, so
     * polygonMemoryExists can still return true afterwards.
     */
    public void removePolygonMarkers(){
        for (Marker marker : mPolygonVertexes) {
            marker.remove();
        }
        mPolygonVertexes.clear();
        if (mPolygon != null) {
            mPolygon.remove();
            mPolygon = null;
        }
    }

    /**
     * Switches to custom mode with no vertices, so the next three edit-mode taps build a new
     * polygon.
     */
    public void clearPolygon(){
        mDefaultPolygon = false;
        removePolygonMarkers();
        removeAnalysis();
    }

    /**
     * In default mode redrawPolygon draws nothing of its own and only hides the shape when zoomed
     * too far out; analyzePolygon then notifies listeners and may analyse.
     */
    public void setUsingDefaultAirspace(){
        mDefaultPolygon = true;
        removePolygonMarkers();
        redrawPolygon();
        analyzePolygon();
    }

    public FlightAreaSafety.AirspaceStates getCurrentAirspaceState(){
        return mAirspaceState;
    }

    /**
     * Icon changes are posted to the main-thread executor. Markers stay draggable when their icon
     * is the transparent one.
     */
    private void setEditMarkers(final boolean on){
        DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                for (Marker current : mPolygonVertexes){
                    if (on)
                        current.setIcon(mDefaultIcon);
                    else
                        current.setIcon(mClearIcon);
                }
            }
        });
    }

    public boolean isEditingPolygon(){
        return mEditingPolygon;
    }

    public void toggleShapeEditingButtons(){
        // XOR with true flips the flag on each call.
        mEditingPolygon ^= true;
        setEditMarkers(mEditingPolygon);
    }

    /**
     * Passing empty sets removes highlighting from every hazard marker and road.
     */
    private void removeEmphasis(){
        HashSet<MappableHazard> emptySet = new HashSet<>();
        mHazardMapper.handleMarkerEmphasis(emptySet);
        mHazardMapper.handleRoadEmphasis(emptySet);
    }

    /**
     * Resets the same analysis fields as clearHighResolutionCache, but leaves drawn hazards and
     * any running request alone.
     */
    public void removeAnalysis(){
        removeEmphasis();
        mAirspaceState = FlightAreaSafety.AirspaceStates.SPACE_NOT_DEFINED;
        mAirspaceWarnings.clear();
        mAirspaceQuotePrice = 0;
        notifyOfAirSpaceChange();
    }

    @Override
    protected boolean isLoading(){
        // Counts as loading during a programmatic animation, a pending refresh of either cache, a
        // pending flight-zone request, or a camera move in default mode.
        return mCameraAnimationRunning || mHighResolutionAirspaceCache.mUpdateSafetyInViewRequested.getValue() || mLowResolutionAirspaceCache.mUpdateSafetyInViewRequested.getValue() || mUpdateFlightZoneRequested || (mDefaultPolygon && mCameraMoving);
    }

    /**
     * A too-big polygon clears analysis unless a drag is in progress. Listeners are always
     * notified, but no new analysis starts while the polygon is too big or the zoom is too far
     * out.
     */
    public void analyzePolygon(){
        //Clear the analysis
        if (isPolygonTooBig() && !mDraggingPolygon){
            removeAnalysis();
        }

        notifyPolygonUpdated();

        // During a drag a too-big polygon keeps its old analysis, yet no new run starts until it
        // is small enough.
        if (isPolygonTooBig() || isLastZoomTooSmall()){
            return;
        }

        updateFlightZoneSafety();
    }

    private boolean isPolygonLegal(){
        try {
            // WKT conversion failure is reported as illegal, so onMarkerDragEnd reverts the drag.
            return GeoUtils.isPolygonLegal(getPolygonAsWkt());
        } catch (GeoUtils.InvalidPolygonException e){
            DebugLog.write(TAG,"Couldn't convert airspace to polygon, polygon invalid" , e);
        }
        return false;
    }

    /**
     * In custom mode with fewer than three vertices nothing is drawn and nothing is hidden. The
     * shape is created once, and later calls only replace its points.
     */
    public void redrawPolygon() {
        if (!mDefaultPolygon) {
            if (mPolygonVertexes.size() < 3) {
                return;
            }
            ArrayList<LatLng> polygonPoints = getPolygonPoints();
            if (mPolygon != null) {
                mPolygon.setPoints(polygonPoints);
            } else {
                // The polygon object is created on first draw; removePolygonMarkers sets it back
                // to null, so the next draw recreates it.
                mPolygon = mMap.addPolygon(new PolygonOptions()
                        .addAll(polygonPoints)
                        .fillColor(Color.parseColor("#4d3bb2d0")));
            }
        }

        // Only hides; a later redraw at a closer zoom does not show it again.
        if (isLastZoomTooSmall()){
            //Hide the polygon while zoomed too far out
            setPolygonVisibility(false);
        }
    }

    private void notifyPolygonUpdated(){
        Intent intent = new Intent(POLYGON_UPDATED_INTENT);
        mContext.sendBroadcast(intent);
    }

    /**
     * Compares the spherical area in square metres of the current vertices against
     * MAX_POLYGON_AREA_SQ_METERS.
     */
    public boolean isPolygonTooBig(){
        if (mPolygonVertexes != null){
            ArrayList<LatLng> polygonPoints = getPolygonPoints();
            return SphericalUtil.computeArea(polygonPoints) > MAX_POLYGON_AREA_SQ_METERS;
        }
        return false;
    }

    /**
     * Uses the given points as vertices in order, without inserting midpoints, unlike the tap
     * path; clearPolygon first switches to custom mode.
     */
    public void manuallySetPolygonMarkers(ArrayList<LatLng> polygon){
        clearPolygon();
        for (LatLng currentMarkerLocation : polygon) {
            Marker newMarker = createMarker(currentMarkerLocation);
            mPolygonVertexes.add(newMarker);
        }
        FirebaseSingleton.getFirebase().logEvent(FirebaseLogEvent.POLYGON_READY);
        redrawPolygon();
        analyzePolygon();
        notifyPolygonCreated();
        savePolygonState();
    }

    //Each tap adds a marker; on the third one midpoints are inserted and the polygon is created
    private void addPolygonMarker(LatLng location){
        Marker newMarker = createMarker(location);
        mPolygonVertexes.add(newMarker);
        // Reaching more than three vertices ends the call here; the map-tap guard only calls this
        // while fewer than three exist.
        if (mPolygonVertexes.size() > 3){
            return;
        }
        else if (mPolygonVertexes.size() == 3) {
            FirebaseSingleton.getFirebase().logEvent(FirebaseLogEvent.POLYGON_READY);
            addPointsBetweenOriginalNodes();
            redrawPolygon();
            analyzePolygon();
            notifyPolygonCreated();
            savePolygonState();
        }
    }

    private void notifyPolygonCreated(){
        Intent intent = new Intent(POLYGON_CREATED_INTENT);
        mContext.sendBroadcast(intent);
    }

    @Override
    protected void startFlightZoneAnalysis() {
        // Default mode uses the base class analysis. Custom mode sends the vertex ring without
        // repeating the first point, unlike getPolygonLocations.
        if (mDefaultPolygon) {
            super.startFlightZoneAnalysis();
        } else {
            //get a polygon build from our marker vertexes
            final ArrayList<Location> polygon = new ArrayList<Location>();
            // The safety library's LatLng is added to a Location list, so it is a Location
            // subtype.
            for (Marker current : mPolygonVertexes) {

                //convert from the maps LatLng to the safety library's location type
                final com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng newNode = new com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng(current.getPosition().latitude, current.getPosition().longitude);
                polygon.add(newNode);
            }
            final SafetyConfig safetyConfig = SafeFlightLibSingleton.INSTANCE.safetyConfig;
            // With no configuration available, no analysis request is started.
            if (safetyConfig != null) {
                //Do not start analysis if can't set safety configs
                mAirspaceSafety.analyzeFlightAreaSafety(polygon, mFlightSafetyUpdateListener, mFlightSafetyUpdateErrorListener, safetyConfig);
            }
        }
    }

    private LatLng getPointBetween(LatLng a, LatLng b){
        //Currently used for map view, not used for geo based calculations
        double middleLatitude = (a.latitude + b.latitude) / 2;
        // Plain average of the coordinates: (10, 20) and (12, 24) give (11, 22).
        double middleLongitude = (a.longitude + b.longitude) / 2;
        return new LatLng(middleLatitude, middleLongitude);
    }

    /**
     * Icons are built on the first call and then reused. The centre anchor puts the circle's
     * middle on the vertex position, and draggable lets the drag listener fire.
     */
    private Marker createMarker(LatLng location){
        if (mDefaultIcon == null){
            //Resize the icon

            Drawable iconDrawable =  ContextCompat.getDrawable(mContext, com.calnemex.R.drawable.geo_circle);
            // The drawable is cast to BitmapDrawable, scaled to 50x50 and given a 20-pixel
            // transparent margin in each icon below.
            Bitmap bitmapResized = Bitmap.createScaledBitmap(((BitmapDrawable)iconDrawable).getBitmap() ,50, 50, false);
            Bitmap defaultBitmap = ColorUtils.tintImage(bitmapResized, Color.BLUE);
            Bitmap defaultBitmapPadded = ColorUtils.addTransparentMargin(defaultBitmap, 20, 20);
            mDefaultIcon = BitmapDescriptorFactory.fromBitmap(defaultBitmapPadded);

            Bitmap selectedBitmap = ColorUtils.tintImage(bitmapResized, Color.RED);
            Bitmap selectedBitmapPadded = ColorUtils.addTransparentMargin(selectedBitmap, 20, 20);
            mSelectedIcon = BitmapDescriptorFactory.fromBitmap(selectedBitmapPadded);

            Bitmap clearBitmap = ColorUtils.tintImage(bitmapResized, Color.TRANSPARENT);
            Bitmap clearBitmapPadded = ColorUtils.addTransparentMargin(clearBitmap, 20, 20);
            mClearIcon = BitmapDescriptorFactory.fromBitmap(clearBitmapPadded);
        }

        // Every new vertex starts with the default icon, even if editing is off at that moment.
        MarkerOptions markerViewOptions = new MarkerOptions()
                .position(location)
                .icon(mDefaultIcon)
                .anchor(0.5f, 0.5f)
                .draggable(true);

        Marker newMarker = mMap.addMarker(markerViewOptions);
        newMarker.setAlpha(1f);
        return newMarker;
    }

    /**
     * Inserts the midpoint at index2, shifting the second vertex and all later ones right by one.
     */
    private void addPointBetweenNodes(int index1, int index2){
        LatLng middlePoint = getPointBetween(mPolygonVertexes.get(index1).getPosition(), mPolygonVertexes.get(index2).getPosition());
        Marker newMarker = createMarker(middlePoint);
        mPolygonVertexes.add(index2, newMarker);
    }

    private void addPointsBetweenOriginalNodes(){
        // Steps by two because each insertion pushes the next original vertex one place right.
        // With [A,B,C] it inserts at index 1, then at 3, and stops at size 5.
        for (int i = 0; i < mPolygonVertexes.size() - 1; i+=2){
            addPointBetweenNodes(i, i + 1);
        }
        // The wrap-around midpoint goes in at index 0, before A, closing the six-vertex ring.
        addPointBetweenNodes(mPolygonVertexes.size() - 1, 0);
    }

    /**
     * Stores the last updated camera position, the default-zone flag and, in custom mode, the
     * vertex positions; default mode stores null under the polygon key.
     */
    public void onSaveInstanceState(@NonNull Bundle outState){
        outState.putParcelable(POSITION_STATE_KEY, mLastUpdatedPosition);
        outState.putBoolean(DEFAULT_POLYGON_STATE_KEY, mDefaultPolygon);
        if (!mDefaultPolygon) {
            ArrayList<LatLng> polygonPoints = getPolygonPoints();
            outState.putSerializable(POLYGON_STATE_KEY, polygonPoints);
        } else {
            outState.putSerializable(POLYGON_STATE_KEY, null);
        }
    }

    /**
     * Custom mode rebuilds markers from the saved points, redraws, analyses and snapshots. The
     * stored camera position is then applied without animation, which ends in a forced update.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState){
        DebugLog.write(TAG, "onRestoreInstanceState called");
        mLastUpdatedPosition = savedInstanceState.getParcelable(POSITION_STATE_KEY);
        if (savedInstanceState.containsKey(DEFAULT_POLYGON_STATE_KEY)){
            mDefaultPolygon = savedInstanceState.getBoolean(DEFAULT_POLYGON_STATE_KEY);
            if (!mDefaultPolygon) {
                // A bundle without the default-zone key skips polygon restoration and keeps the
                // current mode.
                ArrayList<LatLng> polygonPoints = (ArrayList) savedInstanceState.getSerializable(POLYGON_STATE_KEY);
                // Reset list of marker, since if the view was rotated points will already have markers
                mPolygonVertexes = new ArrayList<>();
                // Markers are rebuilt in saved order, so the ring order survives the restore.
                for (LatLng point : polygonPoints) {
                    mPolygonVertexes.add(createMarker(point));
                }
                redrawPolygon();
                analyzePolygon();
                savePolygonState();
            }
        }

        // With no saved position the camera stays where it is and no forced update runs.
        if (mLastUpdatedPosition != null) {
            clearAirspaceAndSetCamera(mLastUpdatedPosition, false);
        }
    }

    /**
     * Removes either overlay from the map and clears its reference, so a later call does nothing.
     */
    private void removeExistingInsurancePolygonOrCircleIfExists() {
        if (mExistingPolygonInsurance != null) {
            mExistingPolygonInsurance.remove();
            mExistingPolygonInsurance = null;
        }
        if (mExistingCircleInsurance != null) {
            mExistingCircleInsurance.remove();
            mExistingCircleInsurance = null;
        }
    }

    /**
     * Reads a nested bundle under "flight_zone_extra" holding either a centre and radius in metres
     * or a vertex list. The shape is drawn on the main thread with a black outline of width 3.
     */
    public void addExistingInsuranceAirspace(final Bundle insuranceBundle) {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The options are built first, and the old overlay is removed only just before the
                // new one is added.
                Bundle innerBundle = insuranceBundle.getBundle("flight_zone_extra");

                //Draw if we have insurance already
                boolean isCircle = innerBundle.getBoolean("is_circle");
                CircleOptions circleOpts = null;
                PolygonOptions polygonOpts = null;
                if (isCircle) {
                    LatLng center = innerBundle.getParcelable("flight_zone_center");
                    double radius = innerBundle.getDouble("flight_zone_radius");
                    // CircleOptions takes the radius in metres.
                    circleOpts = new CircleOptions().center(center).radius(radius).fillColor(EXISTING_INSURANCE_COLOR).strokeWidth(3).strokeColor(0xff000000);
                } else {
                    @SuppressWarnings("unchecked")
                    ArrayList<LatLng> polygonPoints = (ArrayList<LatLng>) innerBundle.getSerializable("flight_zone_vertices");
                    polygonOpts = new PolygonOptions().addAll(polygonPoints).fillColor(EXISTING_INSURANCE_COLOR).strokeWidth(3).strokeColor(0xff000000);
                }

                // Remove existing if there and redraw
                removeExistingInsurancePolygonOrCircleIfExists();
                // After this step exactly one of the two overlay fields is set.
                if (isCircle) {
                    mExistingCircleInsurance = mMap.addCircle(circleOpts);
                } else {
                    mExistingPolygonInsurance = mMap.addPolygon(polygonOpts);
                }
            }
        });
    }

    /**
     * Posted to the main looper so removal happens on the thread that drew the overlay.
     */
    public void removeExistingInsurance() {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeExistingInsurancePolygonOrCircleIfExists();
            }
        });
    }

    public void resetMapToExistingInsurance() {
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Centres on the polygon overlay when one exists, otherwise on the circle. Caches
                // are refreshed and emphasis cleared even when neither exists.
                moveMapToInsuranceCenter();
                mapManuallyMoved();
            }

            private void moveMapToInsuranceCenter() {
                if (mExistingPolygonInsurance != null) {
                    centerMapOn(mExistingPolygonInsurance);
                } else if (mExistingCircleInsurance != null) {
                    centerMapOn(mExistingCircleInsurance);
                }
            }
        });
    }

    /**
     * Refreshes both caches and clears emphasis without clearing the high-resolution view first,
     * unlike clearAirspaceAndSetCamera.
     */
    private void mapManuallyMoved() {
        updateHighResolutionSafetyCache();
        updateLowResolutionSafetyCache();
        removeEmphasis();
    }

    /** Center map around polygon and force requery of hazards in view */
    public void moveMapToPolygon(@NonNull final ArrayList<LatLng> polygon) {
        // Runs later on the main thread, so the camera may not have moved yet when this method
        // returns.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                centerMapOn(polygon);
                mapManuallyMoved();
            }
        });
    }

    /**
     * True after any tap-built, manually set, restored or accepted dragged polygon, and still true
     * after the markers are removed.
     */
    public boolean polygonMemoryExists(){
        return mPolygonLocationMemory != null && !mPolygonLocationMemory.isEmpty();
    }
}
