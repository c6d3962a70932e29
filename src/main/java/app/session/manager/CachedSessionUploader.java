/*
 * Drains sessions left in the cache directory, one at a time. scanCachedSessions lists the
 * directory once, queues every entry except the one named by the active session key, and starts
 * the first. processCachedSession wraps that name in a SessionCache, whose processSession drives
 * the requests, rendering and uploads. Completion callbacks from those steps come back here and
 * are forwarded to currentSession. The queue only advances when uploadNextSession is called again,
 * from onUploadError or from SessionCache.deleteCachedDataAndNotify.
 */
package app.session.manager;

import app.api.model.CheckResponse;
import app.api.model.InitResponse;
import app.image.files.FileStorage;
import app.image.files.Logger;

import androidx.annotation.NonNull;

import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import java.io.File;
import java.util.ArrayList;

import app.core.context.SdkContext;

public class CachedSessionUploader{
    public final String tag = CachedSessionUploader.class.getSimpleName();
    /**
     * Makes the scan one-shot per instance; later calls return at once, even if the first scan
     * found nothing.
     */
    public boolean scanned = false;
    public SessionManager sessionManager;
    public SessionCache currentSession;
    /**
     * Stays null until a scan lists the directory; uploadNextSession treats null like an empty
     * queue.
     */
    public ArrayList<String> pendingSessions;

    public CachedSessionUploader() {
        sessionManager = SdkContext.getSessionManager();
    }

    public void scanCachedSessions() {
        if(scanned) {
            return;
        }
        scanned = true;

        File cacheDir = new File(FileStorage.getCacheDirPath());
        if (cacheDir.exists()) {

            File[] sessionFilesNames = cacheDir.listFiles();

            if(sessionFilesNames != null){
                pendingSessions = new ArrayList<>();
                for(File file : sessionFilesNames){
                    Logger.log(LogAspect.PRIVATE, tag, String.format("checkCachedSessions(): looking at file=[%s]", file.getName()));
                    // The running session's own directory is left out of the queue, so only other
                    // sessions are drained.
                    if(!file.getName().equals(sessionManager.getSessionKey())) {
                        pendingSessions.add(file.getName());
                    }
                }
            }
        }

        // Runs even when the directory is missing; with no queue it does nothing.
        uploadNextSession();
    }

    public CheckResponse getCheckResponse() {
        if(currentSession == null){
            return null;
        }

        return currentSession.getCheckResponse();
    }

    public String getSessionId() {
        return currentSession.getSessionId();
    }

    public void uploadNextSession(){
        if(pendingSessions != null && pendingSessions.size() > 0) {
            // Takes the head of the queue in the order listFiles returned, so only one cached
            // session is in progress at a time.
            processCachedSession(pendingSessions.remove(0));
        }
    }

    public void onRenderingFinished(boolean success) {
        // A successful render re-enters uploadRecordings, which renders the next unrendered
        // recording or starts uploading. A failed render drops all recordings and falls back to
        // uploading analytics only.
        if(success) {
            currentSession.uploadRecordings();
        }
        else {
            currentSession.deleteRecordings();
            currentSession.uploadAnalyticsData();
        }
    }

    public void onUploadError() {
        Logger.log(LogAspect.PRIVATE, tag, "uploadError()");
        uploadNextSession();
    }

    public void onAnalyticsDataUploaded() {
        Logger.log(LogAspect.PRIVATE, tag, "analyticsDataUploaded()");
        if(currentSession != null) {
            // Rescans the analytics directory; once no non-empty file is found, the session is
            // deleted and the queue advances.
            currentSession.uploadAnalyticsData();
        }
    }

    public void recordingDataUploaded(boolean errorOccurred) {
        Logger.log(LogAspect.PRIVATE, tag, "recordingDataUploaded()");
        if(currentSession != null) {
            // A recording upload error discards the whole cached session and moves on to the next
            // one.
            if(errorOccurred) {
                currentSession.deleteCachedDataAndNotify();
            }
            else {
                currentSession.uploadRecordings();
            }
        }
    }

    public void setCheckResponse(@NonNull CheckResponse response) {
        Logger.log(LogAspect.PRIVATE, tag, "setCheckResponse()");

        if(currentSession != null) {
            currentSession.setCheckResponse(response);
        }
    }

    public void setInitResponse(@NonNull InitResponse response, String key) {
        Logger.log(LogAspect.PRIVATE, tag, "setInitResponse()");

        if(currentSession != null) {
            currentSession.setInitResponse(response, key);
        }
    }

    public InitResponse getInitResponse(String key) {
        if(currentSession == null){
            return null;
        }
        return currentSession.getInitResponse(key);
    }

    private void processCachedSession(@NonNull String cachedSessionName){
        Logger.log(LogAspect.PRIVATE, tag, String.format("processCachedSession(): would handle sessionName=[%s]", cachedSessionName));
        currentSession = new SessionCache(cachedSessionName);
        currentSession.processSession();
    }
}
