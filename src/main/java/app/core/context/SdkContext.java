/*
 * Holds the application context and one instance of each SDK part in static fields. Until init
 * runs, context is null and every getter returns null. Calling init again replaces each instance,
 * so parts fetched earlier are no longer the ones the getters return.
 */
package app.core.context;

import android.content.Context;

import api.upload.RecorderApiHandler;
import api.upload.UploadApiHandler;
import app.analytics.tracking.TrackingHandler;
import app.replay.RecordingSessionManager;
import app.session.manager.CachedSessionUploader;
import app.session.manager.SessionManager;

/**
 * The application context and the SDK's one instance of each part, created and joined by init.
 */
public final class SdkContext {
    public static Context context;
    private static TrackingHandler trackingHandler;
    private static SessionManager sessionManager;
    private static CachedSessionUploader sessionUploader;
    private static UploadApiHandler uploadManager;
    private static RecorderApiHandler recordingSettingsManager;
    private static RecordingSessionManager recordingSessionManager;

    private SdkContext() {
    }

    public static void init(Context appContext) {
        // Keeping the application context rather than the passed one stops the static field from
        // holding an Activity past its lifetime.
        context = appContext.getApplicationContext();
        // Fields are set in this order. A constructor that reads SdkContext sees the parts above
        // it already set, and the later ones still null or left from an earlier init.
        trackingHandler = new TrackingHandler();
        sessionManager = new SessionManager();
        sessionUploader = new CachedSessionUploader();
        uploadManager = new UploadApiHandler();
        recordingSettingsManager = new RecorderApiHandler();
        recordingSessionManager = new RecordingSessionManager();
    }

    public static TrackingHandler getTrackingHandler() {
        return trackingHandler;
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    public static CachedSessionUploader getSessionUploader() {
        return sessionUploader;
    }

    public static UploadApiHandler getUploadManager() {
        return uploadManager;
    }

    public static RecorderApiHandler getRecordingSettingsManager() {
        return recordingSettingsManager;
    }

    public static RecordingSessionManager getRecordingSessionManager() {
        return recordingSessionManager;
    }
}
