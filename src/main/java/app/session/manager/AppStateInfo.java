/*
 * Holds one session's mutable state and routes tracked events. Replay events collect in a
 * synchronised list. Screen views, interactions, rage clicks and requests go to the
 * TrackingHandler, and clicks and rage clicks go to both. Init responses are keyed by record order
 * as decimal strings, and setRecordOrder picks the one that getSessionUrl reads. Activity start
 * and stop calls keep a counter that sets the background flag. Apart from the event list, nothing
 * here is synchronised.
 */
package app.session.manager;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

import app.api.model.CheckResponse;
import app.api.model.InitResponse;
import app.core.context.SdkContext;
import app.image.files.Logger;
import app.image.files.RandomStrings;
import app.model.JsonConvertible;
import app.network.interception.InterceptedRequest;
import app.replay.event.ClickEvent;
import app.replay.event.EventTrackingModeEvent;
import app.replay.event.GestureEvent;
import app.replay.event.KeyboardEvent;
import app.replay.event.Multitouch;
import app.replay.event.OrientationEvent;
import app.replay.event.PointerTouch;
import app.replay.event.RageClick;
import app.replay.event.RenderingModeEvent;
import app.session.manager.connectivity.event.ConnectionEvent;

import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType;
import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

/**
 * The state of one session: its key, the server's check response and its init responses by record
 * order, its times, whether the app is in the background, and the replay events tracked in it.
 * Analytics events go on to the TrackingHandler. A session whose recording the server refused is
 * finished.
 */
public class AppStateInfo {
    /**
     * Fixed for the life of this object; matchesSessionKey compares against it.
     */
    private final String sessionKey = RandomStrings.randomSaltUrlSafe();
    /**
     * Keyed by record order as a decimal string, such as "0" or "1"; lookups convert the int with
     * String.valueOf.
     */
    private final HashMap<String, InitResponse> initResponses = new HashMap<>();
    /**
     * Start time per screen name, removed by the matching STOP.
     */
    private final HashMap<String, Long> viewStartTimes = new HashMap<>();
    /**
     * The wrapper synchronises single calls such as add and isEmpty; iterating the list still
     * needs a lock on it.
     */
    private final List<JsonConvertible> replayEvents = Collections.synchronizedList(new ArrayList<JsonConvertible>());
    private boolean inBackground;
    /**
     * Count of activities started and not yet stopped; it never drops below zero.
     */
    private int startedActivities;
    /**
     * Held weakly, so the activity can still be collected; it starts empty, so getCurrentActivity
     * gives null.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Null until the server answers, and while null the session counts as recording.
     */
    private CheckResponse checkResponse;
    /**
     * Taken from the latest init response; null means the session has not started.
     */
    private String sessionId;
    /**
     * Record order chosen by setRecordOrder; it defaults to 0.
     */
    private int sessionIndex;
    private long sessionStartTime;
    private long videoStartTime;
    /**
     * Last value passed to orientationChanged, or 0 before any call.
     */
    private int orientation;

    /**
     * Initial background flag, kept until the first activity start or stop changes it.
     */
    public AppStateInfo(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public void start() {
        // Before start is called this stays 0, and getSessionDuration then gives the current epoch
        // milliseconds.
        sessionStartTime = System.currentTimeMillis();
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public boolean matchesSessionKey(String key) {
        return sessionKey.equals(key);
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public CheckResponse getCheckResponse() {
        return checkResponse;
    }

    public void setCheckResponse(CheckResponse response) {
        checkResponse = response;
    }

    public void setInitResponse(InitResponse response, String key) {
        initResponses.put(key, response);
        // Each init response overwrites the session id, so the last one stored wins whatever its
        // key.
        sessionId = response.getSid();
    }

    public InitResponse getInitResponse(String key) {
        return initResponses.get(key);
    }

    public String getSessionUrl() {
        // Example: after setRecordOrder("2") this reads the response stored under "2", and gives
        // null if there is none.
        InitResponse response = initResponses.get(String.valueOf(sessionIndex));
        return response == null ? null : response.getPlayUrl();
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public View getCurrentView() {
        Activity activity = getCurrentActivity();
        // Null when no activity has started or the started one has been collected.
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    public boolean isRecordOrderSupported(int recordOrder) {
        // Only record orders that received an init response are supported.
        return initResponses.containsKey(String.valueOf(recordOrder));
    }

    public boolean isRecordOrderAllowed(int recordOrder) {
        // Also false once the server has refused recording.
        return isRecording() && isRecordOrderSupported(recordOrder);
    }

    public void setRecordOrder(String recordOrder) {
        // Throws NumberFormatException for non-numeric text, leaving the index unchanged.
        sessionIndex = Integer.parseInt(recordOrder);
    }

    public int getSessionIndex() {
        return sessionIndex;
    }

    public long getSessionStartTime() {
        return sessionStartTime;
    }

    public long getSessionDuration() {
        // Measured from start(), with no pause while the app is in the background.
        return System.currentTimeMillis() - sessionStartTime;
    }

    public boolean hasSessionEvents() {
        // Counts replay events only; events sent to the TrackingHandler alone do not count.
        return !replayEvents.isEmpty();
    }

    public boolean isSessionStarted() {
        return sessionId != null;
    }

    public boolean isSessionFinished() {
        // A null check response is treated as not finished.
        return checkResponse != null && !checkResponse.isRecordingAllowed();
    }

    public boolean isRecording() {
        // Recording lasts until the server disallows it, including before any response arrives.
        return !isSessionFinished();
    }

    public int getOrientation() {
        return orientation;
    }

    public void setVideoStartTime(long startTime) {
        videoStartTime = startTime;
    }

    /**
     * A stop's duration runs from the same view's start, or is 0 without one.
     */
    public void trackViewState(String name, ViewType type, ViewState state, boolean extended) {
        long now = System.currentTimeMillis();
        // For START, put stores the time and returns the older one, which is ignored; for STOP,
        // remove takes the start out, so a second STOP finds none.
        Long start = state == ViewState.START ? viewStartTimes.put(name, now) : viewStartTimes.remove(name);
        // Example: START at 1000 then STOP at 1500 gives 500, while any START, or a STOP without
        // one, gives 0.
        long duration = state == ViewState.START || start == null ? 0 : now - start;
        // Each call gets a fresh random id.
        SdkContext.getTrackingHandler().trackScreenView(RandomStrings.randomSaltUrlSafe(), name, duration, type, state, extended);
    }

    public void trackTouch(boolean onCreate, float x, float y) {
        List<PointerTouch> touches = new ArrayList<>();
        // Recorded as a one-pointer multitouch with pointer 0; the cast truncates, so 10.9 becomes
        // 10.
        touches.add(new PointerTouch((int) x, (int) y, 0));
        replayEvents.add(new Multitouch(touches));
    }

    public void trackMultitouch(Multitouch event) {
        replayEvents.add(event);
    }

    public void trackGesture(GestureEvent event) {
        replayEvents.add(event);
    }

    public void trackKeyboardEvent(KeyboardEvent event) {
        replayEvents.add(event);
    }

    public void trackClickSelector(ClickEvent selector) {
        replayEvents.add(selector);
        // Clicks go both to the replay list and to analytics, under the click's own type.
        SdkContext.getTrackingHandler().trackUserInteraction(selector.getType(), selector);
    }

    public void trackFocusGain(ClickEvent selector) {
        // Focus changes go only to analytics, under fixed type names.
        SdkContext.getTrackingHandler().trackUserInteraction("focus_gain", selector);
    }

    public void trackFocusLost(ClickEvent selector) {
        SdkContext.getTrackingHandler().trackUserInteraction("focus_lost", selector);
    }

    public void trackRageClick(RageClick rageClick) {
        // Rage clicks are both replayed and reported.
        replayEvents.add(rageClick);
        SdkContext.getTrackingHandler().trackRageClick(rageClick);
    }

    public void trackConnectionEvent(ConnectionEvent event) {
        replayEvents.add(event);
    }

    public void trackRenderingModeEvent(RenderingModeEvent event) {
        replayEvents.add(event);
    }

    public void trackEventTrackingModeEvent(EventTrackingModeEvent event) {
        replayEvents.add(event);
    }

    public void trackInterceptedRequest(InterceptedRequest request) {
        try {
            // A JSONException from the handler is logged under the private aspect instead of being
            // thrown to the caller.
            SdkContext.getTrackingHandler().trackRequest(request);
        } catch (JSONException e) {
            Logger.error(LogAspect.PRIVATE, "AppStateInfo", e.toString());
        }
    }

    public void activityStarted(Activity activity) {
        // The most recently started activity becomes current, even while an earlier one is still
        // started.
        currentActivity = new WeakReference<>(activity);
        startedActivities++;
        inBackground = false;
    }

    /**
     * The app is in the background once every started activity has stopped.
     */
    public void activityStopped(Activity activity, long time) {
        // Clamped so that an unmatched stop cannot drive the count below zero.
        startedActivities = Math.max(0, startedActivities - 1);
        // Example: after two starts, one stop leaves 1 and the foreground, and the second stop
        // gives 0 and the background.
        inBackground = startedActivities == 0;
    }

    public void orientationChanged(Activity activity, int orientation, long time) {
        this.orientation = orientation;
        // Also recorded as a replay event that carries the caller's time, not the current time.
        replayEvents.add(new OrientationEvent(time, orientation));
    }
}
