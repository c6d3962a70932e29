/*
 * Decides when the map view needs fresh airspace hazard data, requests it and publishes the
 * results. updateSafety compares the view circle with two circles: the one covered by the last
 * received data and the one still being requested. From that it chooses no request, a background
 * request or a foreground request, then enlarges the circle by a spare factor and hands it to
 * updateCache. updateCache clamps the radius by cache type and asks SituationalSafety for high or
 * low resolution hazards. Responses are pushed to mAirspaceData. A response or error that matches
 * the pending request clears mLastRequested and lifts the map block held in
 * mUpdateSafetyInViewRequested.
 */
package com.brivirex.calnemex.data.manager.map;

import com.brivirex.safety_library.GeoSpatialSafety.ManagableAirspaceData;
import com.brivirex.safety_library.GeoSpatialSafety.SituationalSafety;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.skywatchutils.DebugLog;
import com.brivirex.skywatchutils.EmptySubject;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.Semaphore;

/**
 * Manages the airspace data cache and requests new data for the area in view
 */
public class AirspaceDataCacheManager {

    private static final String TAG = AirspaceDataCacheManager.class.getSimpleName();

    // radius multiplier for background requests
    private static final double MAX_CACHE_SPARE = 3.0;
    // radius multiplier for foreground requests (extra data out of the current screen)
    private static final double MIN_CACHE_SPARE = 1.1;


    public enum CacheType {
        HIGH_RESOLUTION,
        LOW_RESOLUTION
    }

    /**
     * Chooses both the radius clamp in squashRequestRadiusIfNeeded and which SituationalSafety
     * call updateCache makes.
     */
    private final CacheType mCacheType;

    // sync lock for checking semaphore
    private final Semaphore mRequestsHistorySemaphore = new Semaphore(1);

    // observed by map to enable to update / block map updates
    public final BehaviorSubject<Boolean> mUpdateSafetyInViewRequested = BehaviorSubject.createDefault(false);
    /**
     * Holds the most recent response; it stays empty until the first one arrives, which is why
     * getCacheGeoCircle can return null.
     */
    public final BehaviorSubject<ManagableAirspaceData> mAirspaceData = BehaviorSubject.create();
    // notification that an update request was sent, but it failed
    public final PublishSubject<EmptySubject> mUpdateFailedObserver = PublishSubject.create();

    // last requested geo-circle for hazards
    private volatile GeoCircle mLastRequested = null;

    public AirspaceDataCacheManager(CacheType cacheType) {
        mCacheType = cacheType;
    }

    /**
     * Changes the given circle in place. For example, a high resolution request of 9000 m is cut
     * to 7000 m, and a low resolution request of 90000 m is cut to 70000 m; smaller radii pass
     * unchanged.
     */
    private void squashRequestRadiusIfNeeded(GeoCircle requestedCircle) {
        if(mCacheType == CacheType.HIGH_RESOLUTION) {
            if (requestedCircle.getRadiusMeters() > 7000.0) {
                requestedCircle.setRadius(7000.0);
            }
        }
        else if (mCacheType == CacheType.LOW_RESOLUTION) {
            if(requestedCircle.getRadiusMeters() > 70000.0) {
                requestedCircle.setRadius(70000.0);
            }
        }
    }

    /**
     * Runs asynchronously: this method returns once the request is issued, and the listeners below
     * report the outcome later.
     */
    public void updateCache(GeoCircle requestedCircle) {
        // Stored before the clamp, but it is the same object, so mLastRequested ends up holding
        // the clamped radius that is actually sent.
        mLastRequested = requestedCircle;
        squashRequestRadiusIfNeeded(requestedCircle);
        DebugLog.write(TAG, "Downloading cache " + mCacheType.toString() + " " + requestedCircle.getRadiusMeters() + " " + requestedCircle.getCenter().toString());
        SituationalSafety.HazardRequestListener responseListener = new SituationalSafety.HazardRequestListener() {

            @Override
            public void onResponse(ManagableAirspaceData newData) {
                DebugLog.write(TAG, "Done loading airspace " + mCacheType.toString() + " " + newData.getCoveredCircle().getRadiusMeters() + " " + newData.getCoveredCircle().getCenter().toString());
                // Only the reply whose covered circle equals the pending request lifts the block;
                // a reply to an older, superseded request is still published below but leaves the
                // block and mLastRequested alone.
                if (mLastRequested != null
                        && newData.getCoveredCircle().equals(mLastRequested)) {
                    mUpdateSafetyInViewRequested.onNext(false);
                    mLastRequested = null;
                }
                // Every successful reply replaces the cached data, whether or not it matches the
                // pending request.
                mAirspaceData.onNext(newData);
            }
        };
        SituationalSafety.ErrorListener errorListener = new SituationalSafety.ErrorListener() {

            @Override
            public void onErrorResponse(String error, GeoCircle circle) {
                DebugLog.write(TAG,"Error updating from server: " + mCacheType.toString() + " " + error);
                // notify the map so that if it is in the middle of searching, the blocking will
                // be removed
                mUpdateFailedObserver.onNext(EmptySubject.INSTANCE);
                // Same matching rule as on success, so a failed request only lifts the block when
                // it is the one still pending.
                if (mLastRequested != null && circle.equals(mLastRequested)) {
                    mUpdateSafetyInViewRequested.onNext(false);
                    mLastRequested = null;
                }
                DebugLog.write(TAG,"Failed to update safety in view: " + error);
            }

        };
        if (mCacheType == CacheType.HIGH_RESOLUTION) {
            SituationalSafety.getHighResolutionHazards(responseListener, errorListener, requestedCircle);
        } else if (mCacheType == CacheType.LOW_RESOLUTION) {
            SituationalSafety.getLowResolutionHazards(responseListener, errorListener, requestedCircle);
        } else {
            throw new IllegalArgumentException(String.format("Unknown cache type: %s", mCacheType.toString()));
        }

    }

    /**
     * Returns the area the cached data covers, or null before any data has arrived.
     */
    public GeoCircle getCacheGeoCircle() {
        ManagableAirspaceData currentData = mAirspaceData.getValue();
        if (currentData == null) {
            return null;
        }
        return currentData.getCoveredCircle();
    }

    /**
     * Gives the gap between the inner circle's far edge and the outer circle's edge, as a fraction
     * of the inner radius. Example: inner radius 1000 with its centre 500 from the outer centre,
     * outer radius 2000, gives 2000 - (1000 + 500) = 500, so the ratio is 0.5. A result of 0 means
     * the inner circle touches or crosses the outer edge.
     */
    protected double containedRatio(GeoCircle internal, GeoCircle external) {

        double radiusDistance = internal.getCenter().distanceTo(external.getCenter());
        double distanceFromEdge = external.getRadiusMeters() - (internal.getRadiusMeters() + radiusDistance);
        if (distanceFromEdge < 0.0) return 0.0;
        return (distanceFromEdge / internal.getRadiusMeters());
    }

    private enum SafeViewUpdate {
        NO_UPDATE,
        FOREGROUND_UPDATE,
        BACKGROUND_UPDATE
    }

    /**
     * The checks run in a fixed order. A pending request with more than 0.3 spare means no update.
     * A cache with more than 0.4 spare also means no update. A cache with any spare means a
     * background update, and so does a pending request with any spare. Anything else means a
     * foreground update.
     */
    private SafeViewUpdate getViewUpdateDecision(final GeoCircle geoCircle) {

        try {
            // The single permit makes concurrent decisions run one at a time; an interrupt while
            // waiting is treated as no update.
            mRequestsHistorySemaphore.acquire();
        } catch (InterruptedException e) {
            DebugLog.write(TAG, "Failed to get cache semaphore", e);
            return SafeViewUpdate.NO_UPDATE;
        }

        try {

            GeoCircle cachedGeoCircle = getCacheGeoCircle();

            // Reads the volatile field once so every check below sees the same request, even if a
            // response clears it meanwhile.
            GeoCircle lastRequested = mLastRequested;
            // if the last request was on screen already, no need to request again
            if (lastRequested != null && containedRatio(geoCircle, lastRequested) > 0.3) {
                DebugLog.write(TAG,"Screen covered by request in progress");
                return SafeViewUpdate.NO_UPDATE;
            }

            if (cachedGeoCircle != null && containedRatio(geoCircle, cachedGeoCircle) > 0.4) {
                // we have a cache and it contains the screen
                DebugLog.write(TAG, String.format("Screen covered with spare %f",containedRatio(geoCircle, cachedGeoCircle)));
                return SafeViewUpdate.NO_UPDATE;

            } else if (cachedGeoCircle != null && containedRatio(geoCircle, cachedGeoCircle) > 0.0) {
                // cache covers screen, but too small spare
                DebugLog.write(TAG,"Screen covered with no spare");
                return SafeViewUpdate.BACKGROUND_UPDATE;

            } else if (lastRequested != null && containedRatio(geoCircle, lastRequested) > 0.0) {
                // last request covers screen but not yet returned
                DebugLog.write(TAG,"Screen covered by request in progress");
                return SafeViewUpdate.BACKGROUND_UPDATE;

            } else {
                // we have no live cache, and none are on the way that cover the screen
                if (lastRequested != null) {
                    DebugLog.write(TAG, String.format("Last requested %f", containedRatio(geoCircle, lastRequested)));
                }
                if (cachedGeoCircle != null) {
                    DebugLog.write(TAG, String.format("Last received %f", containedRatio(geoCircle, cachedGeoCircle)));
                }
                DebugLog.write(TAG,"Screen not covered");
                return SafeViewUpdate.FOREGROUND_UPDATE;
            }
        } finally {
            // Released in finally so that every return path above frees the permit.
            mRequestsHistorySemaphore.release();
        }
    }

    /**
     * Example: a view radius of 2000 becomes a foreground request of 2200 or a background request
     * of 6000. A background request of 3000 becomes 9000, which the high resolution cache then
     * clamps to 7000.
     */
    protected void updateSafety(GeoCircle geoCircle) {

        SafeViewUpdate shouldUpdate = getViewUpdateDecision(geoCircle);
        if (shouldUpdate == SafeViewUpdate.NO_UPDATE) {
            return;
        }

        DebugLog.write(TAG,"Screen update requested");
        double cacheSpare;
        // lock the drawing of new safety data, until the new data returns
        if (!mUpdateSafetyInViewRequested.getValue() && shouldUpdate == SafeViewUpdate.FOREGROUND_UPDATE) {
            // Only a foreground update that finds the map unblocked sets the block and uses the
            // small spare. A foreground decision that arrives while the map is already blocked
            // falls to the other branch and gets the large spare.
            mUpdateSafetyInViewRequested.onNext(true);
            cacheSpare = MIN_CACHE_SPARE;
        } else {
            // A request still in flight keeps the block until its data or its error arrives.
            if (mLastRequested == null) {
                // This reads mLastRequested before updateCache below replaces it, so it refers to
                // the previous request.
                mUpdateSafetyInViewRequested.onNext(false);
            }
            cacheSpare = MAX_CACHE_SPARE;
        }
        // A new circle is built here, so the clamp in updateCache never changes the caller's
        // geoCircle.
        GeoCircle currentRequest = new GeoCircle(geoCircle.getCenter(), geoCircle.getRadiusMeters() * cacheSpare);
        DebugLog.write(TAG, String.format("New screen radius: %f, %f", currentRequest.getRadiusMeters(), cacheSpare));
        updateCache(currentRequest);
    }

}
