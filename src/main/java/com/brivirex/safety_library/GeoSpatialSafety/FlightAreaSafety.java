/*
 * Runs flight-area safety checks for a circle or polygon in the background and reports warnings,
 * hazards to map, an airspace state and a price quote to caller listeners. Each
 * analyzeFlightAreaSafety call reserves a rising request id and hands the request to an inner job
 * manager. The manager drops requests that a newer id has superseded, interrupts running analyses
 * and fails any parked request. A submitted task reads the latest high and low resolution data
 * from two BehaviorSubjects: when both cover the flight space it runs the analysis, otherwise it
 * parks the request until either subject emits. A failed airspace update fails the parked request,
 * and every listener callback runs on a background executor thread.
 */
package com.brivirex.safety_library.GeoSpatialSafety;

import android.content.res.Resources;
import android.location.Location;

import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoCircle;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoUtils;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.LineHazard;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.MappableHazard;
import com.brivirex.safety_library.GeoSpatialSafety.mapping.PointHazard;
import com.brivirex.safety_library.R;
import com.brivirex.safety_library.Warning;
import com.brivirex.safety_library.utils.SafetyConfig;
import com.brivirex.skywatchutils.DebugLog;
import com.brivirex.skywatchutils.DefaultExecutorSupplier;
import com.brivirex.skywatchutils.EmptySubject;
import com.brivirex.skywatchutils.StaticResourceContext;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * One instance serves all requests: the job manager holds the shared counter, the parked request
 * and the running futures, and the two subjects supply the data every analysis reads.
 */
public class FlightAreaSafety {
    private static final String TAG = "FlightAreaSafety";

    /**
     * Every analysis passes through this manager; it owns the request counter, the single parked
     * request and the futures that a newer request cancels.
     */
    private final FlightZoneJobManager mFlightZoneJobs = new FlightZoneJobManager();

    /**
     * We track events pertaining to the different resolution airspace data objects
     */
    private final BehaviorSubject<ManagableAirspaceData> mHighResolutionAirspaceDataObserver;
    /**
     * getValue on these subjects gives the latest emitted data, or null before the first emission,
     * which makes contained return false so the request is parked.
     */
    private final BehaviorSubject<ManagableAirspaceData> mLowResolutionAirspaceDataObserver;

    /**
     * Circles with a larger radius than this get a large planned area warning
     */
    private final static double CIRCLE_RADIUS_THRESHOLD_METERS = 402.336; //meters = .25 miles
    /**
     * 517998 square meters = .2 square miles, comparable to the circle above - polygons
     * larger than this get a large planned area warning
     */
    private final static double FLIGHT_AREA_THRESHOLD_SQUARE_METERS = 517998;

    /**
     * Generate the manager for low resolution and high resolution airspace data.
     * Pending requests are re-run whenever either data set updates, and cancelled
     * when an airspace update fails.
     */
    public FlightAreaSafety(
            BehaviorSubject<ManagableAirspaceData> highResolutionAirspaceDataObserver,
            BehaviorSubject<ManagableAirspaceData> lowResolutionAirspaceDataObserver,
            PublishSubject<EmptySubject> airspaceUpdateFailedObserver) {
        // The subject fields are assigned before the subscriptions are made, since
        // setupAirspaceDataObserver subscribes through these fields and would otherwise hit null.
        this.mHighResolutionAirspaceDataObserver = highResolutionAirspaceDataObserver;
        this.mLowResolutionAirspaceDataObserver = lowResolutionAirspaceDataObserver;
        setupAirspaceDataObserver();
        setupAirspaceDataUpdateFailedObserver(airspaceUpdateFailedObserver);
    }

    /**
     * Reserves a new id by incrementing the shared counter, so any request created earlier with a
     * lower id is treated as no longer relevant when it reaches run. Example: with the counter at
     * 4 this returns 5, and a queued request 4 is then rejected.
     */
    public int getNextFlightZoneRequestId() {
        return this.mFlightZoneJobs.getNextFlightZoneRequestId();
    }

    /**
     * Returns the id most recently reserved, or 0 before any request; callers can compare it with
     * the id passed to their listeners to see whether a result is current.
     */
    public int getLastFlightZoneRequestId() {
        return this.mFlightZoneJobs.getLastFlightZoneRequestId();
    }

    /**
     * Queues an analysis of the given circle under a new request id, results are
     * delivered to onResponse and failures to onError.
     */
    public void analyzeFlightAreaSafety(final GeoCircle flightAirspace,
                                        final FlightAirspaceUpdateListener onResponse,
                                        final FlightAirspaceUpdateErrorListener onError,
                                        final SafetyConfig config) {
        // The id is reserved on the calling thread before submitting, so the counter moves at once
        // and any older request still waiting on the executor is rejected when it reaches run. A
        // null circle throws IllegalArgumentException here, on the caller's thread.
        final AirspaceAnalysisRequest currentRequest = new AirspaceAnalysisRequest(onResponse,
                onError, flightAirspace, mFlightZoneJobs.getNextFlightZoneRequestId(), config);

        // run waits on the manager's semaphore, so it is handed to a background task instead of
        // blocking the calling thread.
        DefaultExecutorSupplier
                .INSTANCE
                .forLightWeightBackgroundTasks()
                .submit(new Runnable() {
                    @Override
                    public void run() {
                        mFlightZoneJobs.run(currentRequest, true);
                    }
                });
    }

    /**
     * Same flow as the circle overload, for a polygon given as its vertex list; a null list throws
     * IllegalArgumentException on the caller's thread, while fewer than three vertices is accepted
     * and later reported as SPACE_NOT_DEFINED with no warnings.
     */
    public void analyzeFlightAreaSafety(final ArrayList<Location> flightAirspace,
                                        final FlightAirspaceUpdateListener onResponse,
                                        final FlightAirspaceUpdateErrorListener onError,
                                        final SafetyConfig config) {
        final AirspaceAnalysisRequest currentRequest =
                new AirspaceAnalysisRequest(onResponse, onError, flightAirspace,
                        mFlightZoneJobs.getNextFlightZoneRequestId(), config);

        DefaultExecutorSupplier
                .INSTANCE
                .forLightWeightBackgroundTasks()
                .submit(new Runnable() {
                    @Override
                    public void run() {
                        mFlightZoneJobs.run(currentRequest, true);
                    }
                });
    }


    /**
     * Both subscriptions behave the same: new data at either resolution may now cover a parked
     * request, so each emission retries it. onError and onComplete do nothing, so after a terminal
     * event that subject triggers no more retries.
     */
    private void setupAirspaceDataObserver() {
        // A BehaviorSubject replays its current value, if it has one, on subscribe, so a retry can
        // happen right after construction; with no parked request runIfPending only logs.
        mHighResolutionAirspaceDataObserver
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ManagableAirspaceData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ManagableAirspaceData newAirspaceData) {
                        // The emission is observed on the main thread, and runIfPending may wait
                        // on the semaphore, so the retry is moved to a background task.
                        DefaultExecutorSupplier
                                .INSTANCE
                                .forLightWeightBackgroundTasks()
                                .submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        mFlightZoneJobs.runIfPending();
                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

        // The low-resolution subject feeds the same retry path as the high-resolution one.
        mLowResolutionAirspaceDataObserver
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ManagableAirspaceData>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(ManagableAirspaceData newAirspaceData) {
                        DefaultExecutorSupplier
                                .INSTANCE
                                .forLightWeightBackgroundTasks()
                                .submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        mFlightZoneJobs.runIfPending();
                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Each failed-update signal fails the parked request with "Airspace failed to update";
     * analyses that are already running are left alone.
     */
    private void setupAirspaceDataUpdateFailedObserver(
            PublishSubject<EmptySubject> airspaceUpdateFailedObserver) {
        airspaceUpdateFailedObserver
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<EmptySubject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(EmptySubject nothing) {
                        DebugLog.write(TAG, "AirspaceData update failed, canceling pending");
                        // Runs on the main thread; cancelPendingRequest only swaps the field under
                        // the manager's monitor and submits the error report, and it never takes
                        // the run semaphore.
                        mFlightZoneJobs.cancelPendingRequest("Airspace failed to update");
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Handles requests for the outer class: run checks staleness, cancels older work and submits
     * the new task under a one-permit semaphore; the submitted task either analyzes or parks the
     * request; runIfPending feeds a parked request back into run. cancelPendingRequest,
     * runIfPending and the parking step change mPendingAirspaceRequest while holding this object's
     * monitor.
     */
    private class FlightZoneJobManager {
        private static final String TAG = "FlightZoneJobManager";

        /**
         * Holds the futures of submitted analyses and error reports, so a newer request can cancel
         * them. The pending field holds at most one request, waiting for data that covers it. The
         * main thread adds to the list too, when an airspace update fails, so it is synchronized.
         */
        private List<Future> mRunningAnalyses = Collections.synchronizedList(new ArrayList<Future>());
        private AirspaceAnalysisRequest mPendingAirspaceRequest = null;
        /**
         * One permit, so only one thread at a time runs the check, cancel and submit steps of run;
         * the submitted analysis itself runs after the permit has been released.
         */
        private Semaphore mRunningMutex = new Semaphore(1);

        //This starts at 0, and they first request will be 1
        private AtomicInteger mLastFlightZoneRequestId = new AtomicInteger(0);

        public FlightZoneJobManager() {
        }

        /**
         * addAndGet is atomic, so concurrent callers each get a distinct id, one above the
         * previous.
         */
        public int getNextFlightZoneRequestId() {
            return mLastFlightZoneRequestId.addAndGet(1);
        }

        public int getLastFlightZoneRequestId() {
            return mLastFlightZoneRequestId.get();
        }

        /**
         * Clears the parked request first and then reports it failed with the given reason; the
         * report runs as a background task whose future joins mRunningAnalyses. With nothing
         * parked, only logging happens. Synchronized so the take-and-clear cannot interleave with
         * parking or with runIfPending.
         */
        synchronized void cancelPendingRequest(final String reason) {
            DebugLog.write(TAG, "Canceling pending request");
            // Kept in a local because the runnable reports on this request after the field has
            // been cleared or replaced.
            final AirspaceAnalysisRequest request = mPendingAirspaceRequest;
            mPendingAirspaceRequest = null;
            DebugLog.write(TAG, "Pending nullified");

            if (request != null) {
                mRunningAnalyses.add(DefaultExecutorSupplier
                        .INSTANCE
                        .forLightWeightBackgroundTasks()
                        .submit(new Runnable() {
                            @Override
                            public void run() {
                                request.getErrorListener().onErrorResponse(reason,
                                        request.getRequestId());
                            }
                        }));
            }
            else {
                DebugLog.write(TAG, "No request open");
            }

            DebugLog.write(TAG, "Done canceling");
        }

        /**
         * Cancels and forgets every tracked future: cancel(true) interrupts a running analysis,
         * which then stops at its next isInterrupted check, and keeps a queued one from starting.
         * Traversal holds the synchronized list's own lock, as iterating a synchronizedList needs.
         */
        private void cancelRunning() {
            synchronized (mRunningAnalyses) {
                for(Future future : mRunningAnalyses) {
                    future.cancel(true);
                }
                mRunningAnalyses.clear();
            }
        }

        /**
         * Entry point for a request: drop it if stale, otherwise interrupt older work, fail any
         * parked request and submit a task that analyzes or parks this one. Every caller in this
         * class passes true for storeIfNotInCache and calls this from a background task.
         */
        private void run(final AirspaceAnalysisRequest request, boolean storeIfNotInCache) {
            try {
                DebugLog.write(TAG, "Starting to work on request with id " + request.getRequestId());
                // Waits for the single permit without reacting to interruption.
                mRunningMutex.acquireUninterruptibly();

                // Stale if a newer request is parked or a newer id has been reserved. Example:
                // requests 3 and 4 are reserved before request 3 gets the permit; the counter is
                // 4, so 3 < 4 and request 3 is failed while request 4 continues. The latest
                // request passes because its id equals the counter.
                if ((mPendingAirspaceRequest != null
                        && mPendingAirspaceRequest.getRequestId() > request.getRequestId())
                        || request.getRequestId() < mLastFlightZoneRequestId.get()) {
                    DebugLog.write(TAG,
                            String.format("Request %d no longer relevant, pending: %d, last: %d",
                            request.getRequestId(),
                            mPendingAirspaceRequest != null ? mPendingAirspaceRequest.getRequestId() : -1,
                            mLastFlightZoneRequestId.get()));
                    // Reported directly on the current thread, which is a background executor
                    // thread for every caller of run.
                    request.getErrorListener().onErrorResponse("Request no longer relevant",
                            request.getRequestId());
                    return;
                }

                DebugLog.write(TAG, String.format("Attempting to run: %d", request.getRequestId()));
                // Older analyses are interrupted before this request's task is submitted, so their
                // results stop at their next interrupt check.
                cancelRunning();
                // A parked older request is failed with "New request received" instead of waiting
                // to be retried.
                cancelPendingRequest("New request received");

                DebugLog.write(TAG, String.format("Submitting task: %d", request.getRequestId()));
                // The future is tracked so the next request can interrupt this one; the task runs
                // without holding the semaphore.
                mRunningAnalyses.add(DefaultExecutorSupplier
                        .INSTANCE
                        .forLightWeightBackgroundTasks()
                        .submit(new Runnable() {
                            @Override
                            public void run() {
                                DebugLog.write(TAG, String.format("Trying to acquire airspace mutex %d",
                                        request.getRequestId()));
                                DebugLog.write(TAG, String.format("Has airspace mutex: %d",
                                        request.getRequestId()));
                                // getValue reads the latest emission when the task runs, so data
                                // that arrived while the request was queued is used; before any
                                // emission it is null.
                                ManagableAirspaceData lowResolutionData =
                                        mLowResolutionAirspaceDataObserver.getValue();
                                ManagableAirspaceData highResolutionData =
                                        mHighResolutionAirspaceDataObserver.getValue();

                                // Both caches must cover the flight space; a null cache or one
                                // without a covered circle counts as not covering. Example:
                                // high-resolution data loaded for another area plus low-resolution
                                // data covering the space still parks the request.
                                if(request.contained(lowResolutionData)
                                        && request.contained(highResolutionData)) {
                                    DebugLog.write(TAG,
                                            String.format("Running analysis: %d",
                                                    request.getRequestId()));
                                    // A subject value of another class throws ClassCastException
                                    // here, outside analyzeFlightAirspace's own catch.
                                    analyzeFlightAirspace(request,
                                            (HighResolutionAirspaceData) highResolutionData,
                                            (LowResolutionAirspaceData) lowResolutionData);
                                }
                                else if(storeIfNotInCache) {
                                    DebugLog.write(TAG,
                                            String.format("Storing as pending: %d",
                                                    request.getRequestId()));
                                    // A parked request is retried by runIfPending when either
                                    // airspace subject emits. It is failed by cancelPendingRequest
                                    // when an airspace update fails, or when a newer request
                                    // arrives. Another task may park at the same time, so only
                                    // the newest request is kept and the older one is told.
                                    synchronized (FlightZoneJobManager.this) {
                                        // Checked again under the monitor, because a newer id may
                                        // have been reserved while this task was running; such a
                                        // request is failed instead of parked.
                                        if (request.getRequestId() < mLastFlightZoneRequestId.get()) {
                                            request.getErrorListener().onErrorResponse(
                                                    "Request no longer relevant", request.getRequestId());
                                        } else {
                                            // Fails whatever is parked, possibly a request parked
                                            // by another task, before taking its place, so the
                                            // slot holds a single request.
                                            cancelPendingRequest("New request received");
                                            mPendingAirspaceRequest = request;
                                        }
                                    }
                                }
                                else {
                                    request.getErrorListener().onErrorResponse("Outdated",
                                            request.getRequestId());
                                    DebugLog.write(TAG, "Not in cache, but not storing");
                                }
                            }
                        }));
            }

            finally {
                // Released on every path, including the early return for a stale request.
                mRunningMutex.release();
            }
        }

        /**
         * Takes and clears the parked request under the monitor, so two concurrent retries cannot
         * both run it; the one that gets it goes back through run, where it is checked for
         * staleness again and parks again if the data still does not cover it.
         */
        private void runIfPending() {
            DebugLog.write(TAG, "Run pending requested");
            final AirspaceAnalysisRequest toRun;
            synchronized (this) {
                toRun = mPendingAirspaceRequest;
                mPendingAirspaceRequest = null;
            }
            if (toRun != null) {
                run(toRun, true);
            }
        }

        /**
         * Collects the hazards, airspaces and roads intersecting the requested flight space,
         * turns them into warnings and reports them with the resulting airspace state and
         * quote. Every step checks for interruption, since a newer request cancels this one.
         */
        private void analyzeFlightAirspace(
                final AirspaceAnalysisRequest currentRequest,
                HighResolutionAirspaceData highResolutionAirspaceData,
                LowResolutionAirspaceData lowResolutionAirspaceData) {
            // Any exception from the lookups or warning builders lands in the catch below and is
            // reported as "Error analyzing airspace", so no partial result reaches the success
            // listener.
            try {
                // Both collections stay empty when the flight space is invalid, and the request is
                // still reported as a success with SPACE_NOT_DEFINED.
                ArrayList<FlightAreaWarning> newWarningsList = new ArrayList<>();
                HashSet<MappableHazard> overlapped = new HashSet<>();
                //Do everything in try/catch, if anything throws we know location is bad
                //and we don't update anything
                if(currentRequest.flightSpaceValid()) {
                    // isInterrupted reads the flag without clearing it, so one interruption is
                    // seen by this check and by every later one. Each check sends "Interrupted" to
                    // the error listener and stops the analysis.
                    if(Thread.currentThread().isInterrupted()) {
                        callErrorListenerInThread("Interrupted", currentRequest);
                        return;
                    }
                    ArrayList<SituationalSafety.PointHazard> intersectedPointHazards =
                            getIntersectedGenericHazards(currentRequest, highResolutionAirspaceData);

                    if(Thread.currentThread().isInterrupted()) {
                        callErrorListenerInThread("Interrupted", currentRequest);
                        return;
                    }
                    ArrayList<Airspace> intersectedAirspaces =
                            getIntersectedAirspaces(currentRequest, highResolutionAirspaceData);

                    if(Thread.currentThread().isInterrupted()) {
                        callErrorListenerInThread("Interrupted", currentRequest);
                        return;
                    }

                    // Airspaces from both resolutions go into one list: the high-resolution data
                    // contributes its mPointHazardAirspacesDB matches, the low-resolution data its
                    // mAirspaceDB matches.
                    intersectedAirspaces.addAll(
                            getIntersectedAirspaces(currentRequest, lowResolutionAirspaceData));

                    if(Thread.currentThread().isInterrupted()) {
                        callErrorListenerInThread("Interrupted", currentRequest);
                        return;
                    }

                    HashSet<SituationalSafety.RoadHazard> intersectedRoads =
                            getIntersectedRoads(currentRequest, highResolutionAirspaceData);

                    if(Thread.currentThread().isInterrupted()) {
                        callErrorListenerInThread("Interrupted", currentRequest);
                        return;
                    }

                    newWarningsList.addAll(getGenericHazardWarning(intersectedPointHazards, currentRequest.mSafetyConfig));
                    if(Thread.currentThread().isInterrupted()) {
                        callErrorListenerInThread("Interrupted", currentRequest);
                        return;
                    }

                    newWarningsList.addAll(getRoadWarnings(intersectedRoads, currentRequest.mSafetyConfig));
                    if(Thread.currentThread().isInterrupted()) {
                        callErrorListenerInThread("Interrupted", currentRequest);
                        return;
                    }

                    newWarningsList.addAll(getAirspaceWarnings(intersectedAirspaces, currentRequest.mSafetyConfig));
                    if(Thread.currentThread().isInterrupted()) {
                        callErrorListenerInThread("Interrupted", currentRequest);
                        return;
                    }

                    newWarningsList.addAll(getCrowdWarnings(currentRequest));
                    if(Thread.currentThread().isInterrupted()) {
                        callErrorListenerInThread("Interrupted", currentRequest);
                        return;
                    }

                    newWarningsList.addAll(getFlightAreaSizeWarnings(currentRequest, currentRequest.mSafetyConfig));
                    if(Thread.currentThread().isInterrupted()) {
                        callErrorListenerInThread("Interrupted", currentRequest);
                        DebugLog.write(TAG, "Interrupted");
                        return;
                    }

                    newWarningsList.addAll(getNotInAreaOfAvailabilityWarnings(currentRequest, currentRequest.mSafetyConfig));
                    if(Thread.currentThread().isInterrupted()) {
                        callErrorListenerInThread("Interrupted", currentRequest);
                        DebugLog.write(TAG, "Interrupted");
                        return;
                    }
                    // Mappable hazards come only from point hazards and roads; airspaces add
                    // warnings but nothing to map.
                    overlapped.addAll(getOverlappedMappableHazards(intersectedPointHazards, intersectedRoads));
                }

                if(Thread.currentThread().isInterrupted()) {
                    callErrorListenerInThread("Interrupted", currentRequest);
                    DebugLog.write(TAG, "Interrupted");
                    return;
                }

                // Derived from request validity and the finished warning list, so it runs after
                // all warning builders.
                final AirspaceStates airspaceState = getFlightAirspaceState(currentRequest, newWarningsList);

                if(Thread.currentThread().isInterrupted()) {
                    callErrorListenerInThread("Interrupted", currentRequest);
                    return;
                }

                // Success is delivered on a separate task that also computes the quote; this task
                // has no future in mRunningAnalyses, so a later request cannot cancel a result
                // that has reached this point.
                DefaultExecutorSupplier.INSTANCE.forLightWeightBackgroundTasks().submit(new Runnable() {
                    @Override
                    public void run() {
                        currentRequest.getSuccessListener().onSuccess(newWarningsList, overlapped,
                                airspaceState, getQuote(newWarningsList, airspaceState, currentRequest.mSafetyConfig),
                                currentRequest.getRequestId());
                    }
                });
            }
            catch(Exception e) {
                // The exception goes to the log; the listener gets only the message and the
                // request id.
                callErrorListenerInThread("Error analyzing airspace",
                        currentRequest, e);
            }
        }

        /**
         * The listener receives the message, which is also logged.
         */
        private void callErrorListenerInThread(final String message, final AirspaceAnalysisRequest request) {
            // The listener call is submitted as its own untracked task and the message is logged
            // on the current thread.
            DefaultExecutorSupplier.INSTANCE.forLightWeightBackgroundTasks().submit(new Runnable() {
                @Override
                public void run() {
                    request.getErrorListener().onErrorResponse(message, request.getRequestId());
                }
            });
            DebugLog.write(TAG, message);
        }

        /**
         * Same as the overload above, except that the throwable is passed to the log as well; the
         * listener still receives only the message and id.
         */
        private void callErrorListenerInThread(final String message, final AirspaceAnalysisRequest request, Throwable e) {
            DefaultExecutorSupplier.INSTANCE.forLightWeightBackgroundTasks().submit(new Runnable() {
                @Override
                public void run() {
                    request.getErrorListener().onErrorResponse(message, request.getRequestId());
                }
            });
            DebugLog.write(TAG, message, e);
        }
    }

    /**
     * One flight space and its listeners, tagged with the id reserved when it was made. Exactly
     * one of mCircleAirspace and mPolygonAirspace is non-null, since each constructor rejects a
     * null shape and sets the other to null; the methods below branch on which one is set and
     * throw RuntimeException if neither is.
     */
    private class AirspaceAnalysisRequest {
        private int mRequestId;
        private final FlightAirspaceUpdateListener mSuccessListener;
        private final FlightAirspaceUpdateErrorListener mErrorListener;
        private final SafetyConfig mSafetyConfig;
        private final GeoCircle mCircleAirspace;
        private final ArrayList<Location> mPolygonAirspace;

        AirspaceAnalysisRequest(FlightAirspaceUpdateListener successListener,
                                FlightAirspaceUpdateErrorListener errorListener,
                                GeoCircle circleAirspace,
                                int requestId,
                                SafetyConfig safetyConfig) {
            this.mRequestId = requestId;
            this.mSuccessListener = successListener;
            this.mErrorListener = errorListener;
            this.mSafetyConfig = safetyConfig;

            if(circleAirspace == null) {
                throw new IllegalArgumentException("Circle Airspace can't be null");
            }
            this.mCircleAirspace = circleAirspace;
            this.mPolygonAirspace = null;
            DebugLog.write(TAG, String.format("Request created, for circle: %f - %f",
                    circleAirspace.getCenter().getLatitude(),
                    circleAirspace.getCenter().getLongitude()));
        }

        AirspaceAnalysisRequest(FlightAirspaceUpdateListener successListener,
                                FlightAirspaceUpdateErrorListener errorListener,
                                ArrayList<Location> polygonAirspace,
                                int requestId,
                                SafetyConfig safetyConfig) {
            this.mRequestId = requestId;
            this.mSuccessListener = successListener;
            this.mErrorListener = errorListener;

            if(polygonAirspace == null) {
                throw new IllegalArgumentException("Polygon Airspace can't be null");
            }
            this.mCircleAirspace = null;
            this.mPolygonAirspace = polygonAirspace;
            this.mSafetyConfig = safetyConfig;
        }

        int getRequestId() {
            return mRequestId;
        }

        FlightAirspaceUpdateListener getSuccessListener() { return mSuccessListener; }

        FlightAirspaceUpdateErrorListener getErrorListener() {
            return mErrorListener;
        }

        /**
         * A polygon needs at least three vertices to enclose an area; a circle is always valid,
         * whatever its radius.
         */
        boolean flightSpaceValid() {
            boolean result;
            if(mPolygonAirspace != null) {
                result = mPolygonAirspace.size() >= 3;
            }

            else if(mCircleAirspace != null) {
                result = true;
            }

            else {
                throw new RuntimeException("Flight space improperly initialized");
            }

            return result;
        }

        boolean contained(ManagableAirspaceData cache) {
            // Missing data counts as not covered, which makes run park the request instead of
            // analyzing it; otherwise the shape is passed to GeoUtils.contains with the cache's
            // covered circle.
            if(cache == null || cache.getCoveredCircle() == null) return false;

            if(mPolygonAirspace != null) {
                return GeoUtils.contains(cache.getCoveredCircle(), mPolygonAirspace);
            }

            else if(mCircleAirspace != null) {
                return GeoUtils.contains(cache.getCoveredCircle(), mCircleAirspace);
            }

            else {
                throw new RuntimeException("Flight space improperly initialized");
            }
        }

        //TODO: this is the entry point for crowd sourcing
        ArrayList<Double> getIntersectedCrowds() {
            ArrayList<Double> intersected = new ArrayList<>();


            return intersected;
        }

        /**
         * Copies the vertex list and repeats the first vertex at the end, so the edge back to the
         * start is included. Example: vertices A, B, C become A, B, C, A; an empty list stays
         * empty. The request's own list is left untouched.
         */
        ArrayList<Location> getClosedPolygon() {
            ArrayList<Location> closedPolygon = new ArrayList<>(mPolygonAirspace);
            if(closedPolygon.size() > 0) {
                closedPolygon.add(closedPolygon.get(0));
            }
            return closedPolygon;
        }

        /**
         * Uses the circle if one is set, otherwise the closed polygon
         */
        HashSet<SituationalSafety.RoadHazard> getIntersectedRoads(RoadsDB roads) {
            HashSet<SituationalSafety.RoadHazard> intersectedRoads;

            // Checks the circle first, unlike the airspace and hazard lookups; the outcome is the
            // same because only one shape is set. The database result is put into a HashSet, so
            // equal road entries are kept once.
            if(this.mCircleAirspace != null) {
                intersectedRoads = new HashSet<>(roads.getIntersected(this.mCircleAirspace));
            }

            else if(this.mPolygonAirspace.size() < 3) {
                // Too few vertices gives no roads, matching flightSpaceValid.
                intersectedRoads = new HashSet<>();
            }

            else {
                intersectedRoads = new HashSet<>(roads.getIntersected(getClosedPolygon()));
            }

            return intersectedRoads;
        }

        ArrayList<Airspace> getIntersectedAirspaces(AirspacesDB airspaces) {
            ArrayList<Airspace> intersectedAirspaces;

            // A polygon with fewer than three vertices yields an empty list without querying the
            // database.
            if(this.mPolygonAirspace != null) {
                if(this.mPolygonAirspace.size() < 3) {
                    intersectedAirspaces = new ArrayList<>();
                }
                else {
                    intersectedAirspaces = airspaces.getIntersected(getClosedPolygon());
                }

            }
            else if(this.mCircleAirspace != null) {
                intersectedAirspaces = airspaces.getIntersected(this.mCircleAirspace);
            }
            else {
                throw new RuntimeException("Flight space improperly initialized");
            }

            return intersectedAirspaces;
        }

        /**
         * Same branching as getIntersectedAirspaces, matched against the point hazards database.
         */
        ArrayList<SituationalSafety.PointHazard> getIntersectedHazards(PointHazardsDB hazards) {
            ArrayList<SituationalSafety.PointHazard> intersectedHazards;
            if(this.mPolygonAirspace != null) {
                if(this.mPolygonAirspace.size() < 3) {
                    intersectedHazards = new ArrayList<>();
                }
                else {
                    intersectedHazards = hazards.getIntersected(getClosedPolygon());
                }
            }

            else if(this.mCircleAirspace != null) {
                intersectedHazards = hazards.getIntersected(this.mCircleAirspace);
            }

            else {
                throw new RuntimeException("Flight space improperly initialized");
            }

            return intersectedHazards;
        }
    }

    /**
     * The worst severity decides the state: any GREY gives SPACE_NOT_FLYABLE, else any RED gives
     * HIGH_RISK_FLY_SPACE, else any YELLOW gives MID_RISK_FLY_SPACE, otherwise SPACE_FLYABLE, also
     * for an empty list. An invalid flight space gives SPACE_NOT_DEFINED before any warning is
     * examined.
     */
    private AirspaceStates getFlightAirspaceState(AirspaceAnalysisRequest request, ArrayList<FlightAreaWarning> warnings) {
        if(!request.flightSpaceValid()) {
            return AirspaceStates.SPACE_NOT_DEFINED;
        }

        else {
            // GREY is checked in its own pass first, so it wins over RED wherever it sits in the
            // list.
            for(FlightAreaWarning currentWarning : warnings) {
                //If anything is grey, it's not flyable
                if(currentWarning.getSeverity() == Warning.WarningSeverity.GREY) {
                    return AirspaceStates.SPACE_NOT_FLYABLE;
                }
            }
            AirspaceStates worstAirspaceState = AirspaceStates.SPACE_FLYABLE;
            // RED ends the scan at once, while YELLOW keeps scanning in case a RED follows.
            // Example: YELLOW then RED sets MID, then HIGH and stops; RED then YELLOW stops at
            // HIGH.
            for(FlightAreaWarning currentWarning : warnings) {
                if(currentWarning.getSeverity() == Warning.WarningSeverity.RED) {
                    worstAirspaceState = AirspaceStates.HIGH_RISK_FLY_SPACE;
                    break;
                }
                else if(currentWarning.getSeverity() == Warning.WarningSeverity.YELLOW) {
                    worstAirspaceState = AirspaceStates.MID_RISK_FLY_SPACE;
                }
            }
            return worstAirspaceState;
        }
    }

    /**
     * Returns the price the config maps to the most severe severity present. Not-defined and
     * not-flyable states use the GREY price when one is configured; an empty warning list uses the
     * GREEN price when configured; otherwise severities are tried from GREY down to GREEN, and the
     * first that both appears in the warnings and has a price wins. If none matches, 0 is returned
     * after logging.
     */
    private double getQuote(ArrayList<FlightAreaWarning> warnings,
                            AirspaceStates airspaceState, SafetyConfig safetyConfig) {
        //If it's 'grey' or 'not defined' and provided config has an updated price for such
        //warnings
        if ((airspaceState == AirspaceStates.SPACE_NOT_DEFINED
                || airspaceState == AirspaceStates.SPACE_NOT_FLYABLE)
                && safetyConfig.getMaxSeverityPriceMapping()
                    .get(Warning.WarningSeverity.GREY) != null) {
            return safetyConfig.getMaxSeverityPriceMapping().get(Warning.WarningSeverity.GREY);
        }

        else {
            //In order, most severe to least severe
            Warning.WarningSeverity checkOrder[] = {
                    Warning.WarningSeverity.GREY,
                    Warning.WarningSeverity.RED,
                    Warning.WarningSeverity.YELLOW,
                    Warning.WarningSeverity.GREEN,
            };
            // An undefined flight space with no GREY price also reaches this branch, since its
            // warning list is empty. With no GREEN price the empty list falls through to the loop,
            // finds nothing and returns 0.
            if(warnings.size() == 0
                    && safetyConfig.getMaxSeverityPriceMapping()
                        .get(Warning.WarningSeverity.GREEN) != null) {
                return safetyConfig.getMaxSeverityPriceMapping().get(Warning.WarningSeverity.GREEN);
            }
            else {
                // Example: warnings YELLOW and RED, with prices only for YELLOW and GREEN: GREY is
                // absent, RED is present but unpriced, so YELLOW's price is returned.
                for (Warning.WarningSeverity severity : checkOrder) {
                    for (FlightAreaWarning warning : warnings) {
                        if (warning.getSeverity() == severity
                                && safetyConfig
                                    .getMaxSeverityPriceMapping()
                                    .get(severity)
                                        != null) {
                            return safetyConfig.getMaxSeverityPriceMapping().get(severity);
                        }
                    }
                }
                DebugLog.write(TAG, "Error, couldn't find matching severity price mapping");
                return 0;
            }
        }
    }

    private double getCrowdScore(AirspaceAnalysisRequest request) {
        double totalCrowds = 0;
        ArrayList<Double> intersectedCrowds = request.getIntersectedCrowds();
        for(double val : intersectedCrowds) {
            totalCrowds += val;
        }

        DebugLog.write(TAG, String.format("Crowd score: %f", totalCrowds));
        return totalCrowds;
    }

    /**
     * These four helpers pick which database of the given data the request is matched against: the
     * high-resolution data supplies roads, point hazards and point hazard airspaces, the
     * low-resolution data its airspace database.
     */
    private HashSet<SituationalSafety.RoadHazard> getIntersectedRoads(
            AirspaceAnalysisRequest request, HighResolutionAirspaceData airspaceData) {
        return request.getIntersectedRoads(airspaceData.mRoadsDB);

    }

    private ArrayList<Airspace> getIntersectedAirspaces(
            AirspaceAnalysisRequest request, HighResolutionAirspaceData airspaceData) {
        return request.getIntersectedAirspaces(airspaceData.mPointHazardAirspacesDB);
    }

    private ArrayList<Airspace> getIntersectedAirspaces(
            AirspaceAnalysisRequest request, LowResolutionAirspaceData airspaceData) {
        return request.getIntersectedAirspaces(airspaceData.mAirspaceDB);
    }

    private ArrayList<SituationalSafety.PointHazard> getIntersectedGenericHazards(
            AirspaceAnalysisRequest request, HighResolutionAirspaceData airspaceData) {
        return request.getIntersectedHazards(airspaceData.mPointHazardsDB);
    }

    /**
     * Builds one warning per intersected point hazard of type hospital, school, prison or power
     * plant whose configured severity is set and not GREEN. The title is a string resource, the
     * description appends the hazard's name, and the severity comes from the config.
     */
    private ArrayList<FlightAreaWarning> getGenericHazardWarning(
            ArrayList<SituationalSafety.PointHazard> intersectedHazards, SafetyConfig safetyConfig) {
        Resources res = StaticResourceContext.getStaticResources();
        ArrayList<FlightAreaWarning> warningsList = new ArrayList<>();

        for(SituationalSafety.PointHazard current : intersectedHazards) {
            if(!warningWorthyHazard(current.getHazardType(), safetyConfig)) {
                continue;
            }

            else {
                String warningText, warningDescription;
                if (current.getHazardType() == FlightAreaWarning.FlightAreaWarningType.HOSPITAL) {
                    warningText = res.getString(R.string.hospital_warning);
                    warningDescription = warningText + ": " + current.getName();
                } else if (current.getHazardType() == FlightAreaWarning.FlightAreaWarningType.SCHOOL) {
                    warningText = res.getString(R.string.school_warning);
                    warningDescription = warningText + ": " + current.getName();
                } else if (current.getHazardType() == FlightAreaWarning.FlightAreaWarningType.PRISON) {
                    warningText = res.getString(R.string.prison_warning);
                    warningDescription = warningText + ": " + current.getName();
                } else if (current.getHazardType() == FlightAreaWarning.FlightAreaWarningType.POWER_PLANT) {
                    warningText = res.getString(R.string.power_plant_warning);
                    warningDescription = warningText + ": " + current.getName();
                } else {
                    // Reached by hazard types that the config marks as warning-worthy but that
                    // have no text here; they give no warning.
                    continue;
                }

                // Example: a SCHOOL hazard mapped to RED gives a RED warning whose description is
                // the school title, a colon, a space and the hazard's name.
                warningsList.add(new FlightAreaWarning(warningText,
                        warningDescription,
                        Warning.WarningType.FLIGHT_ZONE,
                        safetyConfig.getTypeSeverityMapping().get(current.getHazardType()),
                        current.getHazardType()));
            }
        }

        return warningsList;
    }

    /**
     * A hazard is worth a warning if the config maps it to a severity other than green
     */
    private boolean warningWorthyHazard(FlightAreaWarning.FlightAreaWarningType hazard,
                                        SafetyConfig safetyConfig) {
        // A missing mapping returns false before the GREEN comparison, so unconfigured types never
        // produce warnings.
        return safetyConfig.getTypeSeverityMapping().get(hazard) != null
            &&  safetyConfig.getTypeSeverityMapping().get(hazard) != Warning.WarningSeverity.GREEN;
    }

    /**
     * Gives at most one warning for all roads: the first pass returns as soon as a warning-worthy
     * ROAD_LARGE is found, and only if there is none does the second pass look for a
     * warning-worthy ROAD_MEDIUM. Example: ten medium roads and one large road yield a single
     * large-road warning. Title and description are the same resource string.
     */
    private ArrayList<FlightAreaWarning> getRoadWarnings(HashSet<SituationalSafety.RoadHazard> intersectedRoads,
                                                         SafetyConfig safetyConfig) {
        Resources res = StaticResourceContext.getStaticResources();
        ArrayList<FlightAreaWarning> warningsList = new ArrayList<>();

        for(SituationalSafety.RoadHazard current : intersectedRoads) {
            if(warningWorthyHazard(current.getHazardType(), safetyConfig)
                    && current.getHazardType() == FlightAreaWarning.FlightAreaWarningType.ROAD_LARGE) {
                warningsList.add(new FlightAreaWarning(res.getString(R.string.road_large_warning),
                        res.getString(R.string.road_large_warning),
                        Warning.WarningType.FLIGHT_ZONE,
                        safetyConfig.getTypeSeverityMapping().get(current.getHazardType()),
                        current.getHazardType()));
                return warningsList;
            }
        }

        for(SituationalSafety.RoadHazard current : intersectedRoads) {
            if(warningWorthyHazard(current.getHazardType(), safetyConfig)
                    && current.getHazardType() == FlightAreaWarning.FlightAreaWarningType.ROAD_MEDIUM) {
                warningsList.add(new FlightAreaWarning(res.getString(R.string.road_medium_warning),
                        res.getString(R.string.road_medium_warning),
                        Warning.WarningType.FLIGHT_ZONE,
                        safetyConfig.getTypeSeverityMapping().get(current.getHazardType()),
                        current.getHazardType()));
                return warningsList;
            }
        }

        return warningsList;
    }

    /**
     * Builds one warning per warning-worthy intersected airspace of the five handled types; other
     * types give nothing. Descriptions join a fixed label with the airspace name, except TFR,
     * whose description has no name. An airspace found in both resolutions' lists gives two
     * warnings.
     */
    private ArrayList<FlightAreaWarning> getAirspaceWarnings(ArrayList<Airspace> intersectedAirspaces,
                                                             SafetyConfig safetyConfig) {
        ArrayList<FlightAreaWarning> warningsList = new ArrayList<>();
        Resources res = StaticResourceContext.getStaticResources();

        for(Airspace current : intersectedAirspaces) {
            if(!warningWorthyHazard(current.getType(), safetyConfig)) {
                continue;
            }

            else if (current.getType() == FlightAreaWarning.FlightAreaWarningType.AIRPORT_PRIMARY_AIRSPACE) {
                warningsList.add(new FlightAreaWarning(res.getString(R.string.airport_primary_airspace_warning),
                        "Primary airspace: " + current.getName(), Warning.WarningType.FLIGHT_ZONE,
                        safetyConfig.getTypeSeverityMapping().get(current.getType()),
                        current.getType()));
            } else if (current.getType() == FlightAreaWarning.FlightAreaWarningType.AIRPORT_SECONDARY_AIRSPACE) {
                warningsList.add(new FlightAreaWarning(res.getString(R.string.airport_secondary_warning),
                        "Secondary airspace: " + current.getName(), Warning.WarningType.FLIGHT_ZONE,
                        safetyConfig.getTypeSeverityMapping().get(current.getType()),
                        current.getType()));
            } else if (current.getType() == FlightAreaWarning.FlightAreaWarningType.HELIPORT_AIRSPACE) {
                warningsList.add(new FlightAreaWarning(res.getString(R.string.heliport_warning),
                        "Heliport: " + current.getName(), Warning.WarningType.FLIGHT_ZONE,
                        safetyConfig.getTypeSeverityMapping().get(current.getType()),
                        current.getType()));
            } else if (current.getType() == FlightAreaWarning.FlightAreaWarningType.TFR) {
                warningsList.add(new FlightAreaWarning(res.getString(R.string.tfr_warning),
                        "Temporary flight restriction", Warning.WarningType.FLIGHT_ZONE,
                        safetyConfig.getTypeSeverityMapping().get(current.getType()),
                        current.getType()));
            } else if (current.getType() == FlightAreaWarning.FlightAreaWarningType.PROHIBITED_AIRSPACES) {
                warningsList.add(new FlightAreaWarning(res.getString(R.string.prohibited_airspace_warning),
                        "Prohibited area: " + current.getName(), Warning.WarningType.FLIGHT_ZONE,
                        safetyConfig.getTypeSeverityMapping().get(current.getType()),
                        current.getType()));
            }
        }
        return warningsList;
    }

    //TODO: weather check
    private ArrayList<FlightAreaWarning> getWeatherWarnings(JSONObject weather) {
        return new ArrayList<>();
    }

    //TODO: crowd check
    private ArrayList<FlightAreaWarning> getCrowdWarnings(AirspaceAnalysisRequest currentRequest) {
        return new ArrayList<>();
    }

    /**
     * Collects what the caller can draw: large and medium roads as line hazards from start to end,
     * and every intersected point hazard with its name, type and location. Unlike the warnings, no
     * config check filters these, so a hazard mapped to GREEN is still returned. Equal entries are
     * kept once by the HashSet.
     */
    private HashSet<MappableHazard> getOverlappedMappableHazards(
                        ArrayList<SituationalSafety.PointHazard> intersectedPointHazards,
                        HashSet<SituationalSafety.RoadHazard> intersectedRoads) {
        HashSet<MappableHazard> mappableList = new HashSet<>();

        for(SituationalSafety.RoadHazard current : intersectedRoads) {
            if (current.getHazardType() == FlightAreaWarning.FlightAreaWarningType.ROAD_LARGE
                    || current.getHazardType() == FlightAreaWarning.FlightAreaWarningType.ROAD_MEDIUM) {
                mappableList.add(new LineHazard("",current.getHazardType(),
                        current.getStart(), current.getEnd()));
            }
        }

        for(SituationalSafety.PointHazard current : intersectedPointHazards) {
            mappableList.add(new PointHazard(current.getName(),
                    current.getHazardType(), current.getLocation()));
        }

        return mappableList;
    }

    /**
     * Gives one warning when the planned area exceeds its threshold and FLIGHT_AREA_SIZE is
     * warning-worthy. The comparisons are strict: a circle of exactly 402.336 m radius gets none,
     * one of 500 m gets one. Because && binds tighter than ||, each shape's test runs only when
     * that shape is the one set.
     */
    private ArrayList<FlightAreaWarning> getFlightAreaSizeWarnings(
            AirspaceAnalysisRequest currentRequest, SafetyConfig config) {
        ArrayList<FlightAreaWarning> result = new ArrayList<>();
        FlightAreaWarning.FlightAreaWarningType areaHazard =
                FlightAreaWarning.FlightAreaWarningType.FLIGHT_AREA_SIZE;

        if(!warningWorthyHazard(areaHazard, config)) {
            return result;
        }

        try {
            if (currentRequest.mCircleAirspace != null
                        && currentRequest.mCircleAirspace.getRadiusMeters()
                            > CIRCLE_RADIUS_THRESHOLD_METERS
                    || currentRequest.mPolygonAirspace != null
                        && GeoUtils.getArea(currentRequest.mPolygonAirspace)
                            > FLIGHT_AREA_THRESHOLD_SQUARE_METERS) {
                Resources res = StaticResourceContext.getStaticResources();
                result.add(new FlightAreaWarning(res.getString(R.string.large_planned_area),
                        res.getString(R.string.large_planned_area),
                        Warning.WarningType.FLIGHT_ZONE,
                        config.getTypeSeverityMapping().get(areaHazard),
                        areaHazard));
                return result;
            }
        } catch (GeoUtils.InvalidPolygonException e) {
            // An invalid polygon is logged and gets no size warning, so the analysis still
            // succeeds.
            DebugLog.write(TAG, "Couldn't asses polygon size", e);
        }

        return result;
    }

    /**
     * Gives one warning, with text from the config, when the flight space is not within the
     * config's area-of-availability multipolygon and the type is warning-worthy; each shape is
     * tested only when it is the one set.
     */
    private ArrayList<FlightAreaWarning> getNotInAreaOfAvailabilityWarnings(
            AirspaceAnalysisRequest currentRequest, SafetyConfig config) {
        ArrayList<FlightAreaWarning> result = new ArrayList<>();
        FlightAreaWarning.FlightAreaWarningType notInAreaOfAvailabilityWarning =
                FlightAreaWarning.FlightAreaWarningType.NOT_IN_AREA_OF_AVAILABILITY;
        if(!warningWorthyHazard(notInAreaOfAvailabilityWarning, config)) {
            return result;
        }

        try {
            if (currentRequest.mCircleAirspace != null
                        && !GeoUtils.circleWithinMultiPolygon(currentRequest.mCircleAirspace,
                                config.getAreaOfAvailabilityMultiPolygon())
                    || currentRequest.mPolygonAirspace != null
                        && !GeoUtils.polygonWithinMultiPolygon(currentRequest.mPolygonAirspace,
                                config.getAreaOfAvailabilityMultiPolygon())) {
                Resources res = StaticResourceContext.getStaticResources();
                result.add(new FlightAreaWarning(config.getOutsideAreaOfAvailabilityWarningText(),
                        config.getOutsideAreaOfAvailabilityWarningText(),
                        Warning.WarningType.FLIGHT_ZONE,
                        config.getTypeSeverityMapping().get(notInAreaOfAvailabilityWarning),
                        notInAreaOfAvailabilityWarning));
                return result;
            }
        } catch (GeoUtils.InvalidPolygonException e) {
            // An invalid polygon is logged and yields no warning, so the analysis still succeeds.
            DebugLog.write(TAG, "Couldn't asses if in the US", e);
        }

        return result;
    }

    /**
     * States produced by getFlightAirspaceState; getQuote prices SPACE_NOT_DEFINED and
     * SPACE_NOT_FLYABLE the same way when a GREY price is configured.
     */
    public enum AirspaceStates {
        SPACE_NOT_DEFINED,
        HIGH_RISK_FLY_SPACE,
        MID_RISK_FLY_SPACE,
        SPACE_FLYABLE,
        SPACE_NOT_FLYABLE
    }

    public interface ViewedAirspaceUpdateListener {
        void onSuccess(HashSet<MappableHazard> mappableList);
    }

    /**
     * Called once per successful analysis, from a background thread; the request id lets the
     * caller drop results whose id is below getLastFlightZoneRequestId.
     */
    public interface FlightAirspaceUpdateListener {
        void onSuccess(ArrayList<FlightAreaWarning> newWarningsList,
                       HashSet<MappableHazard> overlapped,
                       AirspaceStates airspaceState,
                       double quote,
                       int requestId);
    }

    /**
     * Called from a background thread with a short message such as "Request no longer relevant",
     * "Interrupted", "New request received", "Airspace failed to update" or "Error analyzing
     * airspace", plus the failed request's id.
     */
    public interface FlightAirspaceUpdateErrorListener {
        void onErrorResponse(String message, int requestId);
    }
}
