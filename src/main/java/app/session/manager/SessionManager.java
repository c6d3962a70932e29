/*
 * Owns the live recording session and the sessions set aside under their keys. Tracking calls are
 * forwarded to currentSession only when one exists and, for most of them, only when the tracking
 * handler allows the mode tied to that event kind; with no current session they are silently
 * dropped. Check and init responses pass through here, so an IntegrationListener is told about
 * each distinct play URL or visitor URL once. The class also keeps the app-supplied lists of
 * tracked views, ignored views and ignored classes. closeSession is the ordered shutdown: flush
 * events, pause the session, close the recording, stop replay and reset tracking.
 */
package app.session.manager;

import app.api.model.CheckResponse;
import app.api.model.InitResponse;
import app.analytics.tracking.TrackingHandler;
import app.image.files.Logger;
import app.image.files.SettingsStore;
import app.replay.event.ClickEvent;
import app.replay.event.EventTrackingModeEvent;
import app.replay.event.GestureEvent;
import app.replay.event.KeyboardEvent;
import app.replay.event.Multitouch;
import app.replay.event.RageClick;
import app.replay.event.RenderingModeEvent;
import app.session.manager.connectivity.event.ConnectionEvent;
import app.replay.view.ViewHitTester;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.smartlook.sdk.smartlook.IntegrationListener;
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType;
import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import app.core.context.SdkContext;
import app.core.context.SdkServices;
import app.network.interception.InterceptedRequest;

public class SessionManager {
    public final String tag = SessionManager.class.getSimpleName();
    /**
     * Sessions moved out by pauseSession, keyed by session key; a later pause with the same key
     * replaces the earlier entry.
     */
    public HashMap<String, AppStateInfo> pausedSessions = new HashMap<>();
    public AppStateInfo currentSession;
    /**
     * Index 0 holds the last play URL and index 1 the last visitor URL passed to the listener;
     * they are used to suppress repeat notifications.
     */
    public String[] notifiedUrls = {null,null};
    public IntegrationListener integrationListener = null;
    /**
     * Weak references keep these lists from holding views alive; entries whose view was collected
     * are skipped, not removed, by removeViewFromList.
     */
    public List<WeakReference<View>> trackedViews = new ArrayList<>();
    public List<WeakReference<View>> ignoredViews = new ArrayList<>();
    /**
     * Preloaded with EditText and WebView; getIgnoredClasses hands out a copy.
     */
    public Set<Class> ignoredClasses = new HashSet<>();
    public TrackingHandler trackingHandler;
    /**
     * Last orientation read from a session, kept so getOrientation still has a value after the
     * session is gone.
     */
    public int orientation;

    public SessionManager() {
        trackingHandler = SdkContext.getTrackingHandler();
        ignoredClasses.add(EditText.class);
        ignoredClasses.add(WebView.class);
    }

    public void startSession() {
        // Does nothing while a session exists; otherwise tracking is resumed before the new
        // AppStateInfo is created and started.
        if(currentSession == null) {
            SdkContext.getTrackingHandler().resume();
            currentSession = new AppStateInfo(false);
            currentSession.start();
        }
    }

    public AppStateInfo getDefaultSession() {
        return getSessionByKey("");
    }

    public boolean hasDefaultSession() {
        return getDefaultSession() != null;
    }

    public CheckResponse getSessionInfo() {
        return currentSession == null ? null : currentSession.getCheckResponse();
    }

    public String getSessionKey() {
        if(currentSession == null) {
            return "";
        }

        return currentSession.getSessionKey();
    }

    public String getSessionUrl() {
        AppStateInfo session = currentSession;

        return session == null ? null : session.getSessionUrl();
    }

    public View getCurrentView() {
        return currentSession.getCurrentView();
    }

    public Activity getCurrentActivity() {
        return currentSession.getCurrentActivity();
    }

    public AppStateInfo getSessionByKey(String key) {
        // Paused sessions are checked first; an unknown key falls back to the current session,
        // which may be null.
        AppStateInfo session = pausedSessions.get(key);

        if(session == null) {
            session = currentSession;
        }

        return session;
    }

    public boolean isRecordOrderSupported(int recordOrder) {
       return currentSession.isRecordOrderSupported(recordOrder);
    }

    public boolean isRecordOrderAllowed(int recordOrder) {
        return currentSession.isRecordOrderAllowed(recordOrder);
    }

    public void setRecordOrder(String recordOrder) {
        currentSession.setRecordOrder(recordOrder);
    }

    public int getSessionIndex() {
        return currentSession.getSessionIndex();
    }

    public long getSessionStartTime() {
        return currentSession == null ? -1 : currentSession.getSessionStartTime();
    }

    public boolean hasSession() {
        return currentSession != null;
    }

    public boolean hasAnySession() {
        // A current session only counts once it has events, while any paused session counts.
        return (currentSession != null && currentSession.hasSessionEvents()) || pausedSessions.size() > 0;
    }

    public long getSessionDuration() {
        return currentSession == null ? 0 : currentSession.getSessionDuration();
    }

    public boolean isSessionStarted() {
        return currentSession == null ? false : currentSession.isSessionStarted();
    }

    public boolean isSessionFinished() {
        return currentSession == null ? false : currentSession.isSessionFinished();
    }

    public int getOrientation() {
        // Refreshes the cached value while a session exists; otherwise the last known orientation
        // is returned.
        if(currentSession != null) {
            orientation = currentSession.getOrientation();
        }

        return orientation;
    }

    public boolean isRecording() {
        return currentSession == null ? false : currentSession.isRecording();
    }

    public void pauseSession() {
        // Requires a current session. It is moved into the paused map and cleared, so
        // getSessionKey and the other accessors see no session afterwards.
        pausedSessions.put(currentSession.getSessionKey(), currentSession);
        currentSession = null;
        Logger.log(LogAspect.PRIVATE, tag, "Session cleaned");
        Iterator it = pausedSessions.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            Logger.log(LogAspect.PRIVATE, tag, String.format("Session cleaned: hashmapObjects=[%s]", ((AppStateInfo)pair.getValue()).toString()));
        }
    }

    public void setCheckResponse(@NonNull CheckResponse response) {
        if(currentSession == null) {
            return;
        }

        String visitorUrl = response.getVisitorUrl();

        // Notifies only for a non-null URL that is not the text "null" and differs from the last
        // one sent; e.g. the same visitor URL arriving twice produces one callback. The URL is
        // remembered only when a listener exists.
        if(visitorUrl != null && !visitorUrl.equals("null") && !visitorUrl.equals(notifiedUrls[1])) {
            if(integrationListener != null) {
                integrationListener.onVisitorReady(visitorUrl);
                notifiedUrls[1] = visitorUrl;
            }
        }

        currentSession.setCheckResponse(response);
    }

    public void setInitResponse(@NonNull InitResponse response, String key) {
        if(currentSession == null) {
            return;
        }

        String playUrl = response.getPlayUrl();
        // Same deduplication for the play URL, but without the check for the "null" text.
        if(playUrl != null && !playUrl.equals(notifiedUrls[0])) {
            if(integrationListener != null) {
                integrationListener.onSessionReady(playUrl);
                notifiedUrls[0] = playUrl;
            }
        }

        currentSession.setInitResponse(response, key);
    }

    public InitResponse getInitResponse(String key) {
        if(currentSession == null) {
            return null;
        }

        return currentSession.getInitResponse(key);
    }

    public void setVideoStartTime(long startTime) {
        if(currentSession == null) {
            return;
        }

        currentSession.setVideoStartTime(startTime);
    }

    public boolean hasSessionForKey(String sessionKey) {
        if(currentSession == null) {
            return false;
        }

        return currentSession.matchesSessionKey(sessionKey);
    }

    public void closeSession(String reason) {
        Logger.log(LogAspect.PRIVATE, tag, "Closing session");
        // The key is read first because pauseSession clears currentSession, after which
        // getSessionKey no longer returns this session's key.
        String sessionKey = getSessionKey();
        SdkContext.getTrackingHandler().cancelAllTimedEvents(reason);
        // The second flush argument is true only for the reason "crash"; the same flag is passed
        // to closeRecording below.
        SdkContext.getTrackingHandler().flush(true, reason.equals("crash"), sessionKey);
        InitResponse initResponse = SettingsStore.getInitResponse();

        if(initResponse != null) {
            // clear the stored play url
            initResponse.setPlayUrl(null);
            // Written back so that setIntegrationListener no longer reports the closed session's
            // play URL.
            SettingsStore.setInitResponse(initResponse);
        }

        pauseSession();

        // Runs after pauseSession, using the key captured before it.
        SdkContext.getRecordingSessionManager().closeRecording(reason.equals("crash"), sessionKey, true);

        SdkServices.getReplayEngine().stop();

        SdkContext.getTrackingHandler().resetTrackingState();
    }

    public void setIntegrationListener(IntegrationListener listener) {
        // Resetting the remembered URLs lets the new listener receive the current values even if
        // they were already sent to a previous one.
        notifiedUrls[0] = null;
        notifiedUrls[1] = null;
        integrationListener = listener;

        // A null listener only clears the listener and the remembered URLs.
        if(integrationListener == null) {
            return;
        }

        // A new listener is told at once about the stored play URL and dashboard visitor URL;
        // unlike the response paths, there is no check against the "null" text here.
        String playUrl = SettingsStore.getInitResponse() == null ? null : SettingsStore.getInitResponse().getPlayUrl();
        String visitor = SettingsStore.getDashboardVisitorUrl();
        if(playUrl != null) {
            integrationListener.onSessionReady(playUrl);
            notifiedUrls[0] = playUrl;
        }
        if(visitor != null) {
            integrationListener.onVisitorReady(visitor);
            notifiedUrls[1] = visitor;
        }
    }

    public void trackViewState(String name, ViewType type, ViewState state, boolean extended) {
        // Extended view-state tracking is checked against FULL_TRACKING, plain tracking against
        // IGNORE_NAVIGATION_INTERACTION.
        EventTrackingMode mode = extended ? EventTrackingMode.FULL_TRACKING : EventTrackingMode.IGNORE_NAVIGATION_INTERACTION;

        if(currentSession != null && trackingHandler.isModeAllowed(mode)) {
            currentSession.trackViewState(name, type, state, extended);
        }
    }

    public void trackActivityState(Activity activity, ViewState state, boolean extended) {
        // Activity and fragment states are turned into a name by ViewHitTester and go through the
        // same mode check in trackViewState.
        trackViewState(ViewHitTester.fromActivity(activity), ViewType.ACTIVITY, state, extended);
    }

    public void trackFragmentState(Fragment fragment, ViewState state, boolean extended) {
        trackViewState(ViewHitTester.fromFragment(fragment), ViewType.FRAGMENT, state, extended);
    }

    public void trackTouch(boolean onCreate, float x, float y) {
        // Touches need only a current session; no tracking mode is checked.
        if(currentSession == null) {
            return;
        }

        currentSession.trackTouch(onCreate, x, y);
    }

    public void trackMultitouch(Multitouch event) {
        // Multitouch, gesture, keyboard, click and focus events all require
        // IGNORE_USER_INTERACTION to be allowed by the tracking handler.
        if(currentSession != null && trackingHandler.isModeAllowed(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            currentSession.trackMultitouch(event);
        }
    }

    public void trackGesture(GestureEvent event) {
        if(currentSession != null && trackingHandler.isModeAllowed(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            currentSession.trackGesture(event);
        }
    }

    public void trackKeyboardEvent(KeyboardEvent event) {
        if(currentSession != null && trackingHandler.isModeAllowed(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            currentSession.trackKeyboardEvent(event);
        }
    }

    public void trackClickSelector(ClickEvent selector) {
        if(currentSession != null && trackingHandler.isModeAllowed(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            currentSession.trackClickSelector(selector);
        }
    }

    public void trackFocusGain(ClickEvent selector) {
        if(currentSession != null && trackingHandler.isModeAllowed(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            currentSession.trackFocusGain(selector);
        }
    }

    public void trackFocusLost(ClickEvent selector) {
        if(currentSession != null && trackingHandler.isModeAllowed(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            currentSession.trackFocusLost(selector);
        }
    }

    public void trackRageClick(RageClick rageClick) {
        // Rage clicks are gated separately, by IGNORE_RAGE_CLICKS.
        if(currentSession != null && trackingHandler.isModeAllowed(EventTrackingMode.IGNORE_RAGE_CLICKS)) {
            currentSession.trackRageClick(rageClick);
        }
    }

    public void trackConnectionEvent(ConnectionEvent event) {
        // Connection, rendering-mode, tracking-mode and intercepted-request events require
        // FULL_TRACKING.
        if(currentSession != null && trackingHandler.isModeAllowed(EventTrackingMode.FULL_TRACKING)) {
            currentSession.trackConnectionEvent(event);
        }
    }

    public void trackRenderingModeEvent(@NotNull RenderingModeEvent event) {
        if(currentSession != null && trackingHandler.isModeAllowed(EventTrackingMode.FULL_TRACKING)) {
            currentSession.trackRenderingModeEvent(event);
        }
    }

    public void trackEventTrackingModeEvent(@NotNull EventTrackingModeEvent event) {
        if(currentSession != null && trackingHandler.isModeAllowed(EventTrackingMode.FULL_TRACKING)) {
            currentSession.trackEventTrackingModeEvent(event);
        }
    }

    public void trackInterceptedRequest(@NotNull InterceptedRequest event) {
        if(currentSession != null && trackingHandler.isModeAllowed(EventTrackingMode.FULL_TRACKING)) {
            currentSession.trackInterceptedRequest(event);
        }
    }

    public void onActivityStarted(Activity activity) {
        if(currentSession == null) {
            return;
        }

        currentSession.activityStarted(activity);
    }

    public void onActivityStopped(Activity activity) {
        if(currentSession == null) {
            return;
        }

        // The timestamp is taken here, at the time of the callback.
        currentSession.activityStopped(activity, System.currentTimeMillis());
    }

    public void onActivityOrientationChanged(Activity activity, int orientation) {
        if(currentSession == null) {
            return;
        }

        currentSession.orientationChanged(activity, orientation, System.currentTimeMillis());
    }

    public void addTrackedView(View view) {
        // There is no duplicate check: adding the same view twice gives two entries, and each
        // remove call drops only one of them.
        trackedViews.add(new WeakReference<>(view));
    }

    public void removeTrackedView(View view) {
        removeViewFromList(view, trackedViews);
    }

    public List<WeakReference<View>> getTrackedViews() {
        // Returns the live list, not a copy, so callers see and can change the stored references.
        return trackedViews;
    }

    public void addIgnoredView(View view) {
        ignoredViews.add(new WeakReference<>(view));
    }

    public void removeIgnoredView(View view) {
        removeViewFromList(view, ignoredViews);
    }

    public List<WeakReference<View>> getIgnoredViews() {
        return ignoredViews;
    }

    private void removeViewFromList(View view, List<WeakReference<View>> list) {
        // Removes the first entry whose referent equals view and then stops. size is read only
        // once, but the loop breaks right after remove, so the shrinking list is never indexed
        // past its end.
        int size = list.size();
        for(int i = 0; i < size; i ++) {
            View currentView = list.get(i).get();
            if(currentView == null) {
                continue;
            }

            if(currentView.equals(view)) {
                list.remove(i);
                break;
            }
        }
    }

    public void addIgnoredClass(Class clazz) {
        ignoredClasses.add(clazz);
    }

    public List<Class> getIgnoredClasses() {
        // Returns a new list, so changes to it leave the set untouched; its order follows HashSet
        // iteration, which is unspecified.
        return new ArrayList<>(ignoredClasses);
    }

    public void removeIgnoredClass(Class clazz) {
        ignoredClasses.remove(clazz);
    }
}
