/*
 * Keeps a GoogleMap in step with airspace safety data. Camera listeners decide, after each move,
 * whether to refresh a high-resolution and a low-resolution airspace cache and whether to re-run
 * flight-zone analysis for a circle at the camera target. Cache emissions are drawn through
 * HazardMapper on the main thread. Analysis results emphasize overlapped hazards, store the
 * warnings, state and a discounted quote, then broadcast an intent. A one-permit semaphore keeps
 * drawing, clearing and applying results from overlapping, and the loading intents are sent only
 * when the combined loading flag changes.
 */
package com.brivirex.calnemex.data.manager.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;
import com.brivirex.calnemex.data.SafeFlightLibSingleton;
import com.brivirex.calnemex.data.manager.hazard.HazardMapper;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaSafety;
import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning;
import com.brivirex.safety_library.GeoSpatialSafety.ManagableAirspaceData;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.MappableHazard;
import com.brivirex.safety_library.utils.SafetyConfig;
import com.brivirex.skywatchutils.DebugLog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;

public class SafetyMap {
    public static final String MAP_IS_LOADING_INTENT = "MAP_IS_LOADING_INTENT";
    public static final String MAP_NOT_LOADING_INTENT = "MAP_NOT_LOADING_INTENT";

    /**
     * Zoom thresholds: the high-resolution cache and the analysis follow the camera only at zoom
     * 14 or more, and the low-resolution cache only at zoom 10 or more, unless an update is
     * forced.
     */
    public static final Double MIN_ZOOM_FOR_HIGH_RESOLUTION_SAFETY_FEATURES = 14.0;
    public static final Double MIN_ZOOM_FOR_LOW_RESOLUTION_SAFETY_FEATURES = 10.0;
    public static final String UPDATE_FLIGHT_AIR_SPACE_INTENT = "FlightAirspaceUpdated";

    private static final String TAG = "SafetyMap";

    static final double MAX_POLYGON_AREA_SQ_METERS = 2.59e6;
    static final double WEATHER_UPDATE_DISTANCE_THRESHOLD_METERS = 5000.0;

    final GoogleMap mMap;
    final HazardMapper mHazardMapper;
    final Context mContext;

    /**
     * Set only by a current analysis response, as discount times quote; for example, discount 0.8
     * and quote 50 give 40.
     */
    double mAirspaceQuotePrice;
    protected double mCurrentDiscount; // TODO: Find a better way ?
    FlightAreaSafety.AirspaceStates mAirspaceState = FlightAreaSafety.AirspaceStates.SPACE_NOT_DEFINED;
    /**
     * Camera position at the last high-resolution refresh or forced update. It is the reference
     * for the move-distance and zoom comparisons of both caches and for getFlightZoneCenter.
     */
    CameraPosition mLastUpdatedPosition;
    /**
     * Used as a mutex with one permit around HazardMapper work, so a draw, a clear and an analysis
     * result never interleave.
     */
    final Semaphore mUpdatingHazardCachesSemaphore = new Semaphore(1);
    /**
     * True from the moment an analysis is requested until the response or error for the latest
     * request id arrives; isLoading reads it.
     */
    boolean mUpdateFlightZoneRequested = false;
    final FlightAreaSafety mAirspaceSafety;
    /**
     * Stays 0 until setFlightZoneRadius is called; the analysis circle and the screen-coverage
     * ratio both use it.
     */
    private float mCircleRadiusInMeters = 0.f;

    final AirspaceDataCacheManager mHighResolutionAirspaceCache = new AirspaceDataCacheManager(AirspaceDataCacheManager.CacheType.HIGH_RESOLUTION);
    final AirspaceDataCacheManager mLowResolutionAirspaceCache = new AirspaceDataCacheManager(AirspaceDataCacheManager.CacheType.LOW_RESOLUTION);

    /**
     * Last loading state broadcast, so changeMapLoadingStatus only sends an intent on a
     * transition.
     */
    private boolean mLoadingIndicated = false;

    /**
     * Set by the move listeners and cleared at idle; while it is set, finished hazard draws do not
     * start new cache refreshes.
     */
    boolean mCameraMoving = false;
    ArrayList<FlightAreaWarning> mAirspaceWarnings = new ArrayList<>();

    protected FlightAreaSafety.FlightAirspaceUpdateListener mFlightSafetyUpdateListener = new FlightAreaSafety.FlightAirspaceUpdateListener() {
        @Override
        public void onSuccess(ArrayList<FlightAreaWarning> warnings, HashSet<MappableHazard> overlapped, FlightAreaSafety.AirspaceStates state, double quote, int requestId) {
            DebugLog.write(TAG, String.format("Flight safety returned %d %d %d", requestId, overlapped.size(), warnings.size()));

            try {
                mUpdatingHazardCachesSemaphore.acquire();
            } catch (InterruptedException e) {
                DebugLog.write(TAG, "Failed to get mUpdatingHazardCachesSemaphore mutex, not updating flight space");
                return;
            }

            try {
                // Only the newest request is applied; a slower, older response is dropped so stale
                // warnings never replace current ones. The finally block still releases the permit
                // on this early return.
                if (mAirspaceSafety.getLastFlightZoneRequestId() != requestId) {
                    DebugLog.write(TAG,
                            String.format("Outdated request returned %d %d", mAirspaceSafety.getLastFlightZoneRequestId(), requestId));
                    return;
                }

                DebugLog.write(TAG, "Updating safety presented");

                mHazardMapper.handleRoadEmphasis(overlapped);
                mHazardMapper.handleMarkerEmphasis(overlapped);

                setAirspaceWarnings(warnings);

                mAirspaceState = state;
                // The discount in effect when the response arrives is applied, not the one at
                // request time.
                mAirspaceQuotePrice = mCurrentDiscount * quote;

                notifyOfAirSpaceChange();
                // The flag is cleared before changeMapLoadingStatus so that the loading indicator
                // can turn off.
                mUpdateFlightZoneRequested = false;
                changeMapLoadingStatus();

                DebugLog.write(TAG, "Done updating flight safety");
            } finally {
                mUpdatingHazardCachesSemaphore.release();
            }
        }
    };

    protected FlightAreaSafety.FlightAirspaceUpdateErrorListener mFlightSafetyUpdateErrorListener = new FlightAreaSafety.FlightAirspaceUpdateErrorListener() {
        @Override
        public void onErrorResponse(String message, int requestId) {
            DebugLog.write(TAG, "Error updating flight zone safety: " + message);
            // An error for an outdated request is ignored, so a newer pending request keeps the
            // loading state on.
            if (mAirspaceSafety.getLastFlightZoneRequestId() == requestId) {
                mUpdateFlightZoneRequested = false;
                changeMapLoadingStatus();
            }
        }
    };

    protected GoogleMap.OnCameraMoveStartedListener mCameraStartedMovingListener = new GoogleMap.OnCameraMoveStartedListener() {

        @Override
        public void onCameraMoveStarted(int reason) {
            mCameraMoving = true;
        }
    };

    protected GoogleMap.OnCameraMoveListener mCameraMovedListener = new GoogleMap.OnCameraMoveListener() {
        @Override
        public void onCameraMove() {
            mCameraMoving = true;
            updateAfterPositionChange(false);
        }
    };

    protected GoogleMap.OnCameraIdleListener mCameraIdleListener = new GoogleMap.OnCameraIdleListener() {

        @Override
        public void onCameraIdle() {
            // Acts only if a move was seen: it runs one last check at the resting position, then
            // clears the flag before the status update so that later draws may refresh the caches.
            if (mCameraMoving) {
                updateAfterPositionChange(false);
                mCameraMoving = false;
                changeMapLoadingStatus();
            }
        }
    };

    /**
     * Field initializers have already built both caches, so FlightAreaSafety gets their data
     * streams here. mMap must be set before HazardMapper and initMapUi use it, and the listeners
     * are registered only after every final field is assigned.
     */
    public SafetyMap(final GoogleMap map, final Context context, double discount) {
        mContext = context;
        mCurrentDiscount = discount;

        mAirspaceSafety = new FlightAreaSafety(
                mHighResolutionAirspaceCache.mAirspaceData,
                mLowResolutionAirspaceCache.mAirspaceData,
                mHighResolutionAirspaceCache.mUpdateFailedObserver
        );

        mMap = map;
        mHazardMapper = new HazardMapper(mContext, mMap);

        initMapUi();
        setupAirspaceDataCacheUpdatingObserver();
        setupMappableHazardsObserver();
    }

    /**
     * Returns (0,0) before any update; otherwise the center is the last refresh position, which
     * can lag behind the live camera target.
     */
    public LatLng getFlightZoneCenter() {
        LatLng flightCircleCenter;
        if (mMap == null || mLastUpdatedPosition == null) {
            flightCircleCenter = new LatLng(0, 0);
        } else {
            flightCircleCenter = mLastUpdatedPosition.target;
        }

        return flightCircleCenter;
    }

    public boolean isLastPositionAvailable() {
        return mLastUpdatedPosition != null;
    }

    /**
     * Radius in meters; it takes effect at the next analysis and does not start one itself.
     */
    public void setFlightZoneRadius(float radius) {
        this.mCircleRadiusInMeters = radius;
    }

    public double getFlightZoneRadius() {
        return mCircleRadiusInMeters;
    }

    public double getCurrentAirspaceQuote() {
        return mAirspaceQuotePrice;
    }

    /**
     * Starts a new analysis so the quote is recomputed with this discount; getCurrentAirspaceQuote
     * keeps the old value until that response arrives.
     */
    public void setDiscount(double discount) {
        this.mCurrentDiscount = discount;
        updateFlightZoneSafety();
    }

    /**
     * Circle diameter over screen width; a radius of 500 m on a 2000 m wide screen gives 0.5. A
     * zero width yields Infinity or NaN.
     */
    public double getScreenPercentCoveredByDefaultCircle() {
        double screenInMeters = getScreenWidthMeters();
        return mCircleRadiusInMeters * 2.0 / screenInMeters;
    }


    /**
     * Registers the three camera listeners that drive all cache and analysis updates, and turns
     * off the my-location button and tilt gestures.
     */
    public void initMapUi() {
        DebugLog.write(TAG, String.format("My location settings: %b", mMap.isMyLocationEnabled()));

        UiSettings uiSettings = mMap.getUiSettings();

        mMap.setOnCameraMoveStartedListener(mCameraStartedMovingListener);
        mMap.setOnCameraMoveListener(mCameraMovedListener);
        mMap.setOnCameraIdleListener(mCameraIdleListener);

        uiSettings.setMyLocationButtonEnabled(false);

        uiSettings.setTiltGesturesEnabled(false);
    }

    public void setMapCenter(final CameraPosition newPosition) {
        DebugLog.write(TAG, "Updating map center");
        if (mMap == null) {
            DebugLog.write(TAG, "Map still null");
            return;
        } else if (newPosition == null) {
            DebugLog.write(TAG, "New location null");
            return;
        }

        GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                DebugLog.write(TAG, "Set map center failed");
            }

            @Override
            public void onFinish() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateAfterPositionChange(true);
                    }
                }, 5);
            }
        };

        // moveCamera repositions the camera at once, so the forced update below reads the new
        // position from getCameraPosition.
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(newPosition));

        updateAfterPositionChange(true);
    }

    /**
     * With a previous position, this clears only when the zoom crosses from above 14 to below it:
     * last 15 and new 13 give true, last 12 and new 11 give false. A previous zoom of exactly 14
     * never clears. With no previous position, any zoom below 14 clears.
     */
    protected boolean shouldClearViewedSafety(CameraPosition newPosition) {
        if (mLastUpdatedPosition == null) {
            return newPosition.zoom < MIN_ZOOM_FOR_HIGH_RESOLUTION_SAFETY_FEATURES;
        } else {
            return newPosition.zoom < MIN_ZOOM_FOR_HIGH_RESOLUTION_SAFETY_FEATURES && mLastUpdatedPosition.zoom > MIN_ZOOM_FOR_HIGH_RESOLUTION_SAFETY_FEATURES;
        }
    }

    public boolean isCurrentZoomTooSmall() {
        if (mMap == null) {
            return false;
        } else {
            return mMap.getCameraPosition().zoom < MIN_ZOOM_FOR_HIGH_RESOLUTION_SAFETY_FEATURES;
        }
    }

    public boolean isLastZoomTooSmall() {
        if (mLastUpdatedPosition == null) {
            return false;
        } else {
            return mLastUpdatedPosition.zoom < MIN_ZOOM_FOR_HIGH_RESOLUTION_SAFETY_FEATURES;
        }
    }

    /**
     * Checks run in this order: zoom below minZoom, no cached circle, no previous position,
     * zoom-out, and then a move of more than 5 m. With minZoom 14 and the last position at zoom
     * 15, a 3 m pan gives false and a 6 m pan gives true. Both caches compare against the position
     * of the last high-resolution refresh.
     */
    protected boolean shouldUpdateAirspaceDataCache(CameraPosition newPosition, GeoCircle loadedCache, Double minZoom) {
        final double MIN_MOVE_METERS_FOR_UPDATE = 5.0;
        if (newPosition.zoom < minZoom) {
            return false;
        } else {
            if (loadedCache == null) {
                return true;
            }

            if (mLastUpdatedPosition == null) {
                return true;
            } else {
                // Zooming out shows more than the last update covered
                if (newPosition.zoom < mLastUpdatedPosition.zoom) {
                    return true;
                }

                double moveDistance = SphericalUtil.computeDistanceBetween(newPosition.target, mLastUpdatedPosition.target);
                if (moveDistance > MIN_MOVE_METERS_FOR_UPDATE) {
                    return true;
                } else {
                    // Catches zooming in across the threshold without panning: last zoom 13, new
                    // zoom 14.5, moved 2 m gives true. A new zoom exactly equal to minZoom does
                    // not pass this clause.
                    return mLastUpdatedPosition.zoom < minZoom && newPosition.zoom > minZoom;
                }
            }
        }
    }

    protected void updateAfterPositionChange(boolean forceUpdate) {
        CameraPosition position = mMap.getCameraPosition();

        // All four decisions are computed before mLastUpdatedPosition changes, so each compares
        // against the previous refresh position.
        boolean updateHighResolutionAirspaceData = shouldUpdateAirspaceDataCache(position, mHighResolutionAirspaceCache.getCacheGeoCircle(), MIN_ZOOM_FOR_HIGH_RESOLUTION_SAFETY_FEATURES);
        boolean updateLowResolutionAirspaceData = shouldUpdateAirspaceDataCache(position, mLowResolutionAirspaceCache.getCacheGeoCircle(), MIN_ZOOM_FOR_LOW_RESOLUTION_SAFETY_FEATURES);
        boolean updateFlightSafety = shouldAnalyzeFlightArea(position);
        boolean clearSafetyInView = shouldClearViewedSafety(position);

        // The low-resolution cache is refreshed before the clear check, so it still follows the
        // camera when the high-resolution hazards are cleared.
        if (updateLowResolutionAirspaceData || forceUpdate) {
            updateLowResolutionSafetyCache();
        }

        // Returning here skips the high-resolution refresh and the analysis, and leaves
        // mLastUpdatedPosition unchanged.
        if (clearSafetyInView) {
            clearHighResolutionCache();
            return;
        }

        // The last position only changes when the high resolution cache is refreshed
        if (updateHighResolutionAirspaceData || forceUpdate) {
            mLastUpdatedPosition = position;
            updateHighResolutionSafetyCache();
        }

        // Unforced analysis requires both a high-resolution refresh and a move of more than 5 m;
        // for example, a zoom-out in place refreshes the cache but does not re-analyze.
        if ((updateHighResolutionAirspaceData && updateFlightSafety) || forceUpdate) {
            updateFlightZoneSafety();
        }
    }

    /**
     * Returns true whenever either cache lacks data or a covered circle. Otherwise it returns true
     * only with no previous position or a move of more than 5 m from it.
     */
    protected boolean shouldAnalyzeFlightArea(CameraPosition newPosition) {
        final double MIN_MOVE_METERS_FOR_UPDATE = 5.0;
        ManagableAirspaceData highResolutionAirspace = mHighResolutionAirspaceCache.mAirspaceData.getValue();
        ManagableAirspaceData lowResolutionAirspace = mLowResolutionAirspaceCache.mAirspaceData.getValue();

        if (highResolutionAirspace != null && highResolutionAirspace.getCoveredCircle() != null &&
                lowResolutionAirspace != null && lowResolutionAirspace.getCoveredCircle() != null) {
            if (mLastUpdatedPosition == null) {
                return true;
            } else {
                double moveDistance = SphericalUtil.computeDistanceBetween(newPosition.target, mLastUpdatedPosition.target);
                return moveDistance > MIN_MOVE_METERS_FOR_UPDATE;
            }
        } else {
            return true;
        }
    }

    public ArrayList<FlightAreaWarning> getAirspaceWarnings() {
        return mAirspaceWarnings;
    }

    /**
     * Replaces the list reference; getAirspaceWarnings hands out that same list object.
     */
    protected void setAirspaceWarnings(ArrayList<FlightAreaWarning> warnings) {
        this.mAirspaceWarnings = warnings;
    }

    protected void updateFlightZoneSafety() {
        DebugLog.write(TAG, "Updating flight safety");

        if (mMap.getCameraPosition() == null || mMap.getCameraPosition().target == null) {
            DebugLog.write(TAG, "Camera null, not Updating flight safety");
            return;
        }

        // The loading flag is raised and broadcast before the request is sent. Each call still
        // sends a new request, which supersedes earlier ones by request id.
        if (!mUpdateFlightZoneRequested) {
            mUpdateFlightZoneRequested = true;
            changeMapLoadingStatus();
        }

        startFlightZoneAnalysis();
    }

    protected void startFlightZoneAnalysis() {
        GeoCircle flightZone = new GeoCircle(getCenterLocation(), mCircleRadiusInMeters);
        DebugLog.write(TAG, String.format("Making request at: %f %f", flightZone.getCenter().getLatitude(), flightZone.getCenter().getLongitude()));

        // A request is sent only when the shared library singleton holds a safety config.
        SafetyConfig currentConfig = SafeFlightLibSingleton.INSTANCE.safetyConfig;
        if (currentConfig != null) {
            mAirspaceSafety.analyzeFlightAreaSafety(flightZone, mFlightSafetyUpdateListener, mFlightSafetyUpdateErrorListener, currentConfig);
        }
    }

    protected void notifyOfAirSpaceChange() {
        // The broadcast carries no extras; receivers read the state, quote and warnings through
        // the getters.
        Intent intent = new Intent(UPDATE_FLIGHT_AIR_SPACE_INTENT);
        mContext.sendBroadcast(intent);
    }

    protected com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng getCenterLocation() {
        return new com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng(
                mMap.getCameraPosition().target.latitude,
                mMap.getCameraPosition().target.longitude
        );
    }

    /**
     * The radius is half the screen diagonal, so the circle encloses the visible rectangle. A
     * width of 3000 m and a height of 4000 m give sqrt(1500² + 2000²) = 2500 m.
     */
    protected GeoCircle getContainingCircleForScreen() {
        double xSize = getScreenWidthMeters();
        double ySize = getScreenHeightMeters();

        double radiusMeters = Math.sqrt(
                Math.pow(xSize / 2.0, 2) +
                        Math.pow(ySize / 2.0, 2));

        return new GeoCircle(getCenterLocation(), radiusMeters);
    }

    /**
     * Width is measured along the far edge of the visible region, from farLeft to farRight.
     */
    protected double getScreenWidthMeters() {
        VisibleRegion currentVisibleRegion = mMap.getProjection().getVisibleRegion();
        return distanceBetween(currentVisibleRegion.farLeft, currentVisibleRegion.farRight);
    }

    private double getScreenHeightMeters() {
        VisibleRegion currentVisibleRegion = mMap.getProjection().getVisibleRegion();
        // Height is measured along the right edge, from nearRight to farRight.
        return distanceBetween(currentVisibleRegion.nearRight, currentVisibleRegion.farRight);
    }

    /**
     * Uses Location.distanceTo, which returns meters as a float widened to double; the provider
     * names are only labels.
     */
    private double distanceBetween(LatLng from, LatLng to) {
        Location fromLocation = new Location("newLocation");
        fromLocation.setLongitude(from.longitude);
        fromLocation.setLatitude(from.latitude);

        Location toLocation = new Location("lastLocation");
        toLocation.setLongitude(to.longitude);
        toLocation.setLatitude(to.latitude);

        return toLocation.distanceTo(fromLocation);
    }

    /**
     * Both caches receive the same screen-enclosing circle; only the cache type differs between
     * them.
     */
    void updateHighResolutionSafetyCache() {
        DebugLog.write(TAG, "Updating cache, high resolution");
        GeoCircle flightZone = getContainingCircleForScreen();
        DebugLog.write(TAG, String.format("Current screen circle: %f %f - %f", flightZone.getRadiusMeters(), flightZone.getCenter().getLatitude(), flightZone.getCenter().getLongitude()));
        mHighResolutionAirspaceCache.updateSafety(flightZone);
    }

    void updateLowResolutionSafetyCache() {
        DebugLog.write(TAG, "Updating cache, low resolution");
        GeoCircle flightZone = getContainingCircleForScreen();
        DebugLog.write(TAG, String.format("Current screen circle: %f %f - %f", flightZone.getRadiusMeters(), flightZone.getCenter().getLatitude(), flightZone.getCenter().getLongitude()));
        mLowResolutionAirspaceCache.updateSafety(flightZone);
    }

    private void setupMappableHazardsObserver() {
        // High-resolution hazards are passed with addHazardsWithoutDrawing set while the last
        // refresh zoom was below 14. Null emissions and errors are ignored.
        mHighResolutionAirspaceCache.mAirspaceData.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ManagableAirspaceData>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Do nothing
            }

            @Override
            public void onNext(ManagableAirspaceData newAirspaceData) {
                if (newAirspaceData == null) {
                    return;
                }

                updateMappableHazards(newAirspaceData.getMappableHazards(), isLastZoomTooSmall());
            }

            @Override
            public void onError(Throwable e) {
                // Do nothing
            }

            @Override
            public void onComplete() {
                // Do nothing
            }
        });

        // Low-resolution hazards are always drawn.
        mLowResolutionAirspaceCache.mAirspaceData.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ManagableAirspaceData>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Do nothing
            }

            @Override
            public void onNext(ManagableAirspaceData newAirspaceData) {
                if (newAirspaceData == null) {
                    DebugLog.write(TAG, "Can't draw low resolution airspace, it's null");
                    return;
                }

                updateMappableHazards(newAirspaceData.getMappableHazards(), false);
            }

            @Override
            public void onError(Throwable e) {
                // Do nothing
            }

            @Override
            public void onComplete() {
                // Do nothing
            }
        });

    }

    private void updateMappableHazards(final HashSet<MappableHazard> mappableHazards, final boolean addHazardsWithoutDrawing) {
        if (mappableHazards == null) {
            return;
        }

        // Posting to the main looper defers the draw until the current main-thread message has
        // finished, even though the observers already run on that thread.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    mUpdatingHazardCachesSemaphore.acquire();
                } catch (InterruptedException e) {
                    DebugLog.write(TAG, "Failed to get mUpdatingHazardCachesSemaphore mutex, not updating flight space");
                    return;
                }

                try {
                    mHazardMapper.drawMappableHazards(mappableHazards, addHazardsWithoutDrawing);

                } finally {
                    mUpdatingHazardCachesSemaphore.release();
                }

                // Called after the permit is released, so a draw does not hold the lock while the
                // loading state is broadcast.
                changeMapLoadingStatus();

                // Once the camera is at rest, both caches are asked to refresh for the current
                // screen circle.
                if (!mCameraMoving) {
                    updateHighResolutionSafetyCache();
                    updateLowResolutionSafetyCache();
                }
            }
        });
    }

    protected boolean isLoading() {
        DebugLog.write(TAG, mHighResolutionAirspaceCache.mUpdateSafetyInViewRequested.getValue().toString());
        // The map counts as loading while either cache has a pending update or a flight-zone
        // request is pending.
        return mHighResolutionAirspaceCache.mUpdateSafetyInViewRequested.getValue() ||
                mLowResolutionAirspaceCache.mUpdateSafetyInViewRequested.getValue() ||
                mUpdateFlightZoneRequested;
    }

    /**
     * Clears every hazard HazardMapper has drawn, under the same permit as drawing. It does not
     * reset mLastUpdatedPosition, so the next clear decision still compares against the older
     * position.
     */
    protected void clearHighResolutionCache() {
        DebugLog.write(TAG, "Clearing airspace safety cache");

        try {
            DebugLog.write(TAG, "Acquiring mUpdatingHazardCachesSemaphore to clear airspace");

            mUpdatingHazardCachesSemaphore.acquire();
        } catch (InterruptedException e) {
            DebugLog.write(TAG, "Failed to get mUpdatingHazardCachesSemaphore mutex, not updating flight space");
            return;
        }

        try {
            mHazardMapper.clearMappedHazards();
        } finally {
            DebugLog.write(TAG, "Clearing mapped hazards done");

            mUpdatingHazardCachesSemaphore.release();

            DebugLog.write(TAG, "Freed mUpdatingHazardCachesSemaphore, airspace clear");
        }
    }

    private void setupAirspaceDataCacheUpdatingObserver() {
        // combineLatest emits only after both flags have emitted once. distinctUntilChanged then
        // passes only changes of the OR: high true and low false give true, and a later low true
        // still gives true, so that second emission is suppressed.
        Observable.combineLatest(
                mHighResolutionAirspaceCache.mUpdateSafetyInViewRequested,
                mLowResolutionAirspaceCache.mUpdateSafetyInViewRequested,
                new BiFunction<Boolean, Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean highResolutionUpdating, Boolean lowResolutionUpdating) {
                        return highResolutionUpdating || lowResolutionUpdating;
                    }

                })
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Do nothing
                    }

                    @Override
                    public void onNext(Boolean isUpdating) {
                        DebugLog.write(TAG, "AirspaceCache loading status changed");
                        changeMapLoadingStatus();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Do nothing
                    }

                    @Override
                    public void onComplete() {
                        // Do nothing
                    }
                });
    }

    /**
     * Synchronized so that concurrent callers cannot both see the old mLoadingIndicated and send
     * duplicate intents. Repeated calls with an unchanged loading state return without
     * broadcasting.
     */
    synchronized protected void changeMapLoadingStatus() {
        boolean loading = isLoading();
        Intent intent;
        if (!mLoadingIndicated && loading) {
            DebugLog.write(TAG, "Turning loading on");

            mLoadingIndicated = true;
            intent = new Intent(MAP_IS_LOADING_INTENT);

        } else if (mLoadingIndicated && !loading) {
            DebugLog.write(TAG, "Turning loading off");

            mLoadingIndicated = false;
            intent = new Intent(MAP_NOT_LOADING_INTENT);
        } else {
            return;
        }

        mContext.sendBroadcast(intent);
    }

    /**
     * An empty list makes LatLngBounds.Builder.build throw IllegalStateException before
     * centerMapOnBounds can fall back.
     */
    public void centerMapOn(List<LatLng> vertices) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (LatLng latLngPoint : vertices) boundsBuilder.include(latLngPoint);
        centerMapOnBounds(boundsBuilder.build());
    }

    public void centerMapOn(Polygon p) {
        centerMapOn(p.getPoints());
    }

    public void centerMapOn(Circle c) {
        // Offsetting radius times sqrt(2) at 45° and 225° reaches the NE and SW corners of the
        // square around the circle. A radius of 100 m gives offsets of about 141.4 m, so the
        // bounds span roughly 200 m each way.
        LatLng existingNE = SphericalUtil.computeOffset(c.getCenter(), c.getRadius() * Math.sqrt(2), 45f);
        LatLng existingSW = SphericalUtil.computeOffset(c.getCenter(), c.getRadius() * Math.sqrt(2), 225f);
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(existingNE).include(existingSW).build();
        centerMapOnBounds(bounds);
    }

    private void centerMapOnBounds(LatLngBounds bounds) {
        try {
            // Uses 200 px of padding; newLatLngBounds throws IllegalStateException if the map has
            // not been laid out yet, and the catch then centers on the bounds at zoom 15 instead.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 200);
            mMap.moveCamera(cu);
        } catch (IllegalStateException e) {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
                    .target(bounds.getCenter()).zoom(15f).build()));
        }
    }

}
