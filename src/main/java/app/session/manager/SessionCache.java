/*
 * Runs the upload pipeline for one cached session directory named by sessionName. The constructor
 * loads the stored check response and the per-file init responses. processSession then requests a
 * check response if none is stored; otherwise checkRecordingSettings makes sure every recording
 * and analytics file name has an init response before uploadRecordings starts. Each step issues at
 * most one request, render or upload and then returns, and the chain resumes when setInitResponse
 * or the uploader's callbacks call back in. Recordings are rendered and uploaded one by one, then
 * analytics batches, and deleteCachedDataAndNotify ends the session by deleting its directory and
 * advancing CachedSessionUploader.
 */
package app.session.manager;

import app.analytics.event.Event;
import app.api.model.CheckResponse;
import app.api.model.EventBatch;
import app.api.model.InitResponse;
import app.image.files.FileStorage;
import app.image.files.Logger;

import android.os.Build;

import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.core.context.SdkContext;

public class SessionCache {
    /**
     * Init responses keyed by file name; a recording or analytics file with no entry here blocks
     * uploading until one is fetched.
     */
    public HashMap<String, InitResponse> initResponses = new HashMap<>();
    public CheckResponse checkResponse;
    public String sessionName;
    public String sessionId = null;
    /**
     * Holds the names of both recording and analytics files; a name present in both is held once
     * and needs only one init response.
     */
    public Set<String> cachedFileNames = new HashSet<>();
    public CachedSessionUploader uploader;

    public SessionCache(String sessionName) {
        uploader = SdkContext.getSessionUploader();
        this.sessionName = sessionName;

        loadConfigFiles();
    }

    private void loadConfigFiles() {
        Logger.log(LogAspect.PRIVATE, "SessionCache", "loadConfigFiles()");
        File file = FileStorage.getCheckResponseFile(false, sessionName);
        // If this is null, processSession requests a new check response instead of checking the
        // recording settings.
        checkResponse = (CheckResponse) FileStorage.readJson(file, CheckResponse.class);

        // get init responses
        File initDir = FileStorage.getInitResponsesDir(true, true, sessionName);
        // Skips any name ending in "txt", whether or not a dot comes before it: "4.txt" is skipped
        // and "4" is loaded.
        File[] initFiles = initDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // exclude txt files
                return !pathname.getName().endsWith("txt");
            }
        });

        // listFiles returns null when the directory is absent or unreadable, which is treated as
        // zero files.
        int initFilesCount = initFiles == null ? 0 : initFiles.length;
        for(int i = 0; i < initFilesCount; i++) {
            file = FileStorage.getInitResponseFile(false, sessionName, initFiles[i].getName());
            InitResponse response = (InitResponse) FileStorage.readJson(file, InitResponse.class);
            Logger.log(LogAspect.PRIVATE, "SessionCache", String.format("Adding initResponses to hash: name=[%s] path=[%s]", initFiles[i].getName(), initFiles[i].getPath()));
            // Unreadable responses are left out of the map, so checkRecordingSettings later
            // requests them again.
            if(response == null) {
                continue;
            }
            initResponses.put(initFiles[i].getName(), response);
        }
    }

    public void processSession() {
        if(checkResponse == null) {
            // request new check response
            SdkContext.getRecordingSettingsManager().sendCheckRequest(true, sessionName);
        }
        else {
            checkRecordingSettings();
        }
    }

    /**
     * Finds the first cached file name lacking an init response, requests one for it and stops
     * there. setInitResponse calls this method again, so files are covered one reply at a time.
     * Example: with files 1 and 2 and only 1 stored, a request is sent for 2; once that reply is
     * stored, the loop finds nothing missing and uploadRecordings runs.
     */
    private void checkRecordingSettings() {
        boolean ready = true;
        boolean recordingsExist = FileStorage.directoryExists(FileStorage.getRecordingsDir(true, false, sessionName));
        if(recordingsExist) {
            File recordingsDir = FileStorage.getRecordingsDir(false, true, sessionName);
            File[] recordingFiles = recordingsDir.listFiles();

            int videosSize = recordingFiles == null ? 0 : recordingFiles.length;
            for(int i = 0; i < videosSize; i++) {
                Logger.log(LogAspect.PRIVATE, "SessionCache", String.format("Adding video to hash: name=[%s] path=[%s]", recordingFiles[i].getName(), recordingFiles[i].getPath()));
                cachedFileNames.add(recordingFiles[i].getName());
            }
        }
        boolean analyticsDirExists = FileStorage.directoryExists(FileStorage.getAnalyticsDir(true, false, sessionName));
        if(analyticsDirExists) {
            File analyticsDir = FileStorage.getAnalyticsDir(true, true, sessionName);
            File[] analyticsFileNames = analyticsDir.listFiles();

            int analyticsSize = analyticsFileNames == null ? 0 : analyticsFileNames.length;
            for(int i = 0; i < analyticsSize; i++) {
                Logger.log(LogAspect.PRIVATE, "SessionCache", String.format("Adding analytics to hash: name=[%s] path=[%s]", analyticsFileNames[i].getName(), analyticsFileNames[i].getPath()));
                cachedFileNames.add(analyticsFileNames[i].getName());
            }
        }

        // HashSet iteration order is unspecified, so which missing key is requested first is not
        // fixed.
        for(String key : cachedFileNames) {
            Logger.log(LogAspect.PRIVATE, "SessionCache", String.format("checkRecordSetting(): checking key=[%s]", key));
            if(!initResponses.containsKey(key)) {
                Logger.log(LogAspect.PRIVATE, "SessionCache", String.format("checkRecordSetting(): there is no recording setting for key=[%s] ", key));
                SdkContext.getRecordingSettingsManager().sendInitRequest(true, sessionName, key);
                ready = false;
                break;
            }
        }

        if(ready) {
            uploadRecordings();
        }
    }

    /**
     * Terminal step for this session: removes its whole directory, tells the upload manager to
     * drop it and starts the next queued session.
     */
    public void deleteCachedDataAndNotify() {
        Logger.log(LogAspect.PRIVATE, "SessionCache", "deleteCachedDataAndNotify()");
        File dirPath = FileStorage.getSessionDir(true, false, sessionName);
        FileStorage.delete(dirPath);
        SdkContext.getUploadManager().discardSession(sessionName);
        uploader.uploadNextSession();
    }

    public void deleteRecordings() {
        File dirPath = FileStorage.getRecordingsDir(true, false, sessionName);
        FileStorage.delete(dirPath);
    }

    public CheckResponse getCheckResponse(){
        return checkResponse;
    }

    public String getSessionId(){
        return sessionId;
    }

    /**
     * Uploads at most one analytics file per call, the first whose events list is non-empty. When
     * analytics is disallowed, the directory is missing or every file is empty, the session is
     * treated as finished and deleted instead.
     */
    public void uploadAnalyticsData() {
        if(!isAnalyticsAllowed()) {
            deleteCachedDataAndNotify();
            return;
        }
        boolean uploadingStarted = false;
        boolean analyticsDirExists = FileStorage.directoryExists(FileStorage.getAnalyticsDir(true, false, sessionName));
        if(analyticsDirExists) {
            File analyticsDir = FileStorage.getAnalyticsDir(true, true, sessionName);
            File[] analyticsFileNames = analyticsDir.listFiles();

            int size = analyticsFileNames == null ? 0 : analyticsFileNames.length;
            for(int i = 0; i < size; i++) {
                String fileName = analyticsFileNames[i].getName();

                File file = FileStorage.getAnalyticsDir(true, true, sessionName, fileName);
                ArrayList<Event> events = FileStorage.readEvents(file);
                if(events.size() > 0) {
                    uploadingStarted = true;

                    SdkContext.getUploadManager().uploadEventsBatch(file, null, new EventBatch(events), true, fileName, sessionName);
                    break;
                }
            }

            if(!uploadingStarted) {
                deleteCachedDataAndNotify();
            }
        }
        else {
            deleteCachedDataAndNotify();
        }
    }

    /**
     * Works in two passes over the recordings directory. The first pass finds a recording with no
     * rendered video file, starts rendering it and returns; the render result comes back through
     * onRenderingFinished. Only when every recording has a video does the second pass upload the
     * first one, one per call. A disallowed or missing recordings directory falls through to
     * analytics.
     */
    public void uploadRecordings() {
        if(!isRecordingAllowed()) {
            deleteRecordings();
            uploadAnalyticsData();
            return;
        }

        boolean processingSession = false;
        boolean recordingsExist = FileStorage.directoryExists(FileStorage.getRecordingsDir(true, false, sessionName));
        if(recordingsExist) {
            File recordingsDir = FileStorage.getRecordingsDir(true, true, sessionName);
            File[] recordingFiles = recordingsDir.listFiles();

            int videosSize = recordingFiles == null ? 0 : recordingFiles.length;
            for(int i = 0; i < videosSize; i ++) {
                String fileName = recordingFiles[i].getName();
                File videoFile = FileStorage.getVideoFile(false, sessionName, fileName);
                if(!FileStorage.exists(videoFile)) {
                    processingSession = true;
                    // Recording file names must be integers, e.g. "3" becomes 3; any other name
                    // makes parseInt throw NumberFormatException.
                    SdkContext.getRecordingSessionManager().processRecording(sessionName, true, Integer.parseInt(fileName));
                    break;

                }
            }

            if(processingSession) {
                // some recording recording session is being processed
                return;
            }

            for(int i = 0; i < videosSize; i ++) {
                String fileName = recordingFiles[i].getName();
                File videoFile = FileStorage.getVideoFile(false, sessionName, fileName);
                if(FileStorage.exists(videoFile)) {
                    SdkContext.getUploadManager().uploadRecording(sessionName, true, fileName);
                    break;
                }
            }
        }
        else {
            deleteRecordings();
            uploadAnalyticsData();
        }
    }

    private boolean isRecordingAllowed() {
        // With no check response, recording defaults to allowed.
        boolean isRecordingAllowed = checkResponse == null ? true : checkResponse.isRecordingAllowed();

        // Below API 18 (JELLY_BEAN_MR2), recording is refused whatever the check response says.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isRecordingAllowed = false;
        }

        return isRecordingAllowed;
    }

    private boolean isAnalyticsAllowed() {
        // Analytics also defaults to allowed when no check response is stored.
        return checkResponse == null ? true : checkResponse.isAnalyticsAllowed();
    }

    public void setCheckResponse(CheckResponse response) {
        checkResponse = response;
        // Also writes the response as JSON through FileStorage; response must be non-null because
        // toJson is called on it.
        FileStorage.writeJson(response.toJson(), FileStorage.getCheckResponseFile(true, sessionName));
    }

    public void setInitResponse(InitResponse response, String key) {
        initResponses.put(key, response);
        // The session id comes from whichever init response arrived last.
        sessionId = response.getSid();
        FileStorage.writeJson(response.toJson(), FileStorage.getInitResponseFile(true, sessionName, key));
        // Resumes the chain: the next missing key is requested or, if none remain, uploading
        // starts.
        checkRecordingSettings();
    }

    public InitResponse getInitResponse(String key) {
        return initResponses.get(key);
    }
}
