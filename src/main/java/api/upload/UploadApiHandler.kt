/*
 * Uploads a session's recordings and analytics event batches and tidies local files afterwards.
 * Each upload first checks network allowance in canUpload, then builds a bundle of URL, body and
 * query parameters from files on disk and session data, calls sendSessionStart, and posts it
 * through ApiClient. A successful recording upload posts cleanup to the main thread, which deletes
 * the recording's folders and then the session if nothing remains. The cachedSessionUpload flag
 * chooses between reporting progress to cacheHandler for cached sessions and deleting session
 * files directly.
 */
package api.upload

import android.os.Handler
import android.os.Looper
import app.api.service.ApiClient
import app.api.service.ResponseAdapter
import app.sdk.recorder.core.api.Server
import app.api.model.EventBatch
import app.api.model.GenericResponse
import app.sdk.recorder.core.api.net.UrlBuilder
import app.net.request.Query
import app.sdk.recorder.core.api.net.request.body.FilePart
import app.net.request.part.Part
import app.sdk.recorder.core.api.net.request.body.StringPart
import app.json.JsonConversionHandler
import app.analytics.event.Event
import app.replay.event.RecordData
import app.image.files.FileStorage
import app.image.files.Logger
import app.sdk.recorder.core.util.NetworkUtils
import app.image.files.SettingsStore
import app.image.files.VisitorUtils
import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import java.io.File
import org.json.JSONException
import org.json.JSONObject

internal class UploadApiHandler : SessionStorage() {

    companion object {
        private const val TAG = "UploadApiHandler"
    }

    /**
     * Each helper is created on first use, so one that is never used is never built.
     */
    private val server: Server by lazy { Server() }
    private val recorderApiHandler: RecorderApiHandler by lazy { RecorderApiHandler() }
    private val restHandler: ApiClient by lazy { ApiClient() }
    private val jsonConversionHandler: JsonConversionHandler by lazy { JsonConversionHandler() }
    private val visitorUtils: VisitorUtils by lazy { VisitorUtils() }

    /**
     * Upload a recording.
     */
    fun uploadRecording(
        sessionName: String,
        cachedSessionUpload: Boolean,
        recordingOrder: String
    ) {
        // checks for wifi or mobile data upload allowance
        if (!canUpload(cachedSessionUpload)) {
            // Returns with no callback; for cached uploads canUpload has already reported the
            // error to cacheHandler.
            return
        }

        // The catch is broad on purpose: besides the declared exceptions, it also catches a
        // NumberFormatException from readDuration and a NullPointerException when the session has
        // no recording config, and all of them go to onRecordingBuildFailed.
        val recording = try {
            buildRecordingInSession(
                cachedSessionUpload,
                sessionName,
                recordingOrder
            )
        } catch (e: Exception) {
            onRecordingBuildFailed(cachedSessionUpload, sessionName)
            return
        }

        // Runs only once the bundle is built, so a failed build never signals a session start.
        recorderApiHandler.sendSessionStart()

        // sends request
        restHandler.postMultiPart(
            recording.url,
            recording.parts,
            recording.queries,
            UploadCallback(sessionName, cachedSessionUpload, recordingOrder)
        )
    }

    @Throws(
        MissingRecordingFileException::class,
        InvalidDurationException::class,
        MissingRecordException::class,
        JSONException::class
    )
    private fun buildRecordingInSession(
        cachedSessionUpload: Boolean,
        sessionName: String,
        recordingOrder: String
    ): RecordingDataBundle {
        // The recording file is read first, so a missing file throws before the duration or
        // session lookups run.
        val recordingFile = readRecordingFile(sessionName, recordingOrder)

        val duration = readDuration(sessionName, recordingOrder)

        val session = getSessionByName(cachedSessionUpload, sessionName)
        val recording = getRecordingInSession(cachedSessionUpload, recordingOrder, sessionName)

        if (session == null || recording == null) {
            throw MissingRecordException()
        }

        val url = UrlBuilder.buildRecordingUrl(session.recording!!.writerHost)

        // form data parts
        val parts = listOf<Part>(
            buildVideoPart(sessionName, recordingOrder),
            buildEventPart(recordingFile),
            buildRecordDataPart(recordingOrder, recordingFile)
        )

        // query params
        val group = session.options.storeGroup
        val rid = recording.rid ?: throw MissingRecordException()
        val vid: String = visitorUtils.getVisitorId(sessionName) ?: throw MissingRecordException()
        val serverHost = server.host

        // Example: a duration file holding "4200\n" gives the query value 4200.
        val queries = listOf(
            Query("group", group),
            Query("rid", rid),
            Query("vid", vid),
            Query("serverHost", serverHost),
            Query("duration", duration)
        )

        return RecordingDataBundle(url, parts, queries)
    }

    @Throws(JSONException::class)
    private fun buildRecordDataPart(recordingOrder: String, recordingJson: String): StringPart {
        // Throws JSONException when the recording text is not a JSON object, which aborts the
        // whole build.
        val json = JSONObject(recordingJson)
        val recordData = RecordData.fromRecordJSON(recordingOrder, json)
        val jsonString = jsonConversionHandler.toJson(recordData)
        return StringPart("record_data", jsonString)
    }

    private fun buildVideoPart(sessionName: String, recordingOrder: String): FilePart {
        val videoFile = FileStorage.getVideoFile(false, sessionName, recordingOrder)
        return FilePart("video_data", videoFile)
    }

    private fun buildEventPart(recordingJson: String): StringPart {
        return StringPart("event_data", recordingJson)
    }

    @Throws(InvalidDurationException::class)
    private fun readDuration(sessionName: String, recordingOrder: String): Long {
        val durationFile = FileStorage.getDurationFile(false, sessionName, recordingOrder)
        val duration = FileStorage.readText(durationFile)

        // A whitespace-only file passes this check, trims to "", and then toLong throws
        // NumberFormatException.
        if (duration.isNullOrEmpty()) {
            throw InvalidDurationException()
        }

        return duration.trim().toLong()
    }

    @Throws(MissingRecordingFileException::class)
    private fun readRecordingFile(sessionName: String, recordingOrder: String): String {
        val recordingFile = FileStorage.getRecordingFile(false, sessionName, recordingOrder)
        // A null read becomes MissingRecordingFileException, so an absent file and an unreadable
        // one look the same to the caller.
        return FileStorage.readText(recordingFile) ?: throw MissingRecordingFileException()
    }

    /**
     * Runs only on the main thread, through CleanUpRecordingRunnable, after the server responds.
     */
    private fun cleanUpRecording(
        sessionName: String,
        cachedSessionUpload: Boolean,
        recordingOrder: String
    ) {
        // deletes the video and recording folders of this recording
        val videoFolder = FileStorage.getVideoFolder(true, false, sessionName, recordingOrder)
        val eventsFolder = FileStorage.getRecordingFolder(true, false, sessionName, recordingOrder)

        // These are the recording's own folders; discardSession then checks the session-level
        // folders, so the session goes only when this was its last data.
        FileStorage.delete(videoFolder)
        FileStorage.delete(eventsFolder)

        Logger.log(LogAspect.PRIVATE, TAG, "videoFolderPath=[${videoFolder.path}]")

        // Non-cached uploads try to drop the whole session; cached ones report
        // recordingDataUploaded(false), while the build-failure path passes true.
        if (!cachedSessionUpload) {
            // deletes session folder if no events or video remain for it
            discardSession(sessionName)
        } else {
            cacheHandler.recordingDataUploaded(false)
        }
    }

    /**
     * Deletes the session folder and its stored visitor id when neither events nor video data remain for the session.
     */
    fun discardSession(sessionName: String) {
        val eventsFolder = FileStorage.getAnalyticsDir(true, false, sessionName)
        val videoFolder = FileStorage.getVideoFolder(true, false, sessionName)

        // Any remaining events or video keep the session and its visitor id.
        if (FileStorage.exists(eventsFolder) || FileStorage.exists(videoFolder)) {
            return
        }

        val sessionFolder = FileStorage.getSessionDir(true, false, sessionName)
        FileStorage.delete(sessionFolder)
        // The visitor id is removed only after the session folder is deleted.
        visitorUtils.removeVisitorId(sessionName)
    }

    /**
     * This path deletes no recording files itself; for non-cached sessions it only removes the
     * session when no data folders exist.
     */
    private fun onRecordingBuildFailed(cachedSessionUpload: Boolean, sessionName: String) {
        if (!cachedSessionUpload) {
            discardSession(sessionName)
        } else {
            cacheHandler.recordingDataUploaded(true)
        }
    }

    /**
     * A non-cached failure does nothing, so the recording files stay on disk.
     */
    private fun onRecordingUploadFailed(cachedSessionUpload: Boolean) {
        if (cachedSessionUpload) {
            cacheHandler.onUploadError()
        }
    }

    /**
     * Upload an events batch.
     */
    fun uploadEventsBatch(
        batchPath: File?,
        filesToBeDeleted: Array<File>?,
        eventsRequest: EventBatch,
        cachedSessionUpload: Boolean,
        recordingOrder: String,
        sessionName: String
    ) {
        // checks for wifi or mobile data upload allowance
        if (!canUpload(cachedSessionUpload)) {
            return
        }

        // On a build failure, the batch file is deleted and onAnalyticsDataUploaded is called
        // whether or not the session is cached.
        val eventBatchRequest = try {
            buildEventsInSessionBatch(eventsRequest, cachedSessionUpload, recordingOrder, sessionName)
        } catch (e: Exception) {
            deleteBatchFile(batchPath)
            return
        }

        recorderApiHandler.sendSessionStart()

        // The listener runs onEventsBatchResponse or onEventsUploadFailed, depending on the result
        // that ResponseAdapter delivers.
        restHandler.track(
            eventBatchRequest.url,
            eventBatchRequest.events,
            eventBatchRequest.queries,
            ResponseAdapter(object : ResponseAdapter.ResultListener<GenericResponse> {
                override fun onSuccess(responseBody: GenericResponse) {
                    onEventsBatchResponse(cachedSessionUpload, batchPath, filesToBeDeleted)
                }

                override fun onError() {
                    onEventsUploadFailed(cachedSessionUpload)
                }
            })
        )
    }

    @Throws(MissingRecordException::class)
    private fun buildEventsInSessionBatch(
        eventsRequest: EventBatch,
        cachedSessionUpload: Boolean,
        recordingOrder: String,
        sessionName: String
    ): EventsBatchBundle {
        // Unlike the recording path, the session and recording are looked up without sessionName,
        // but the visitor id below still uses it.
        val session = getSession(cachedSessionUpload)
        val recording = getRecording(cachedSessionUpload, recordingOrder)

        if (session == null || recording == null) {
            throw MissingRecordException()
        }

        // A missing analytics config throws NullPointerException here, which the caller catches
        // like the declared exception.
        val url = UrlBuilder.buildEventsUrl(session.analytics!!.writerHost)

        val events = eventsRequest.events

        val rid = recording.rid ?: throw MissingRecordException()
        val sid = recording.sid ?: throw MissingRecordException()
        val vid: String = visitorUtils.getVisitorId(sessionName) ?: throw MissingRecordException()
        val key = SettingsStore.settingKey
        val group = session.options.storeGroup

        val queries = listOf(
            Query("rid", rid),
            Query("sid", sid),
            Query("vid", vid),
            Query("key", key),
            Query("group", group)
        )

        return EventsBatchBundle(url, events, queries)
    }

    private fun onEventsBatchResponse(
        cachedSessionUpload: Boolean,
        batchPath: File?,
        filesToBeDeleted: Array<File>?
    ) {
        // Non-cached uploads delete batchPath if it is set and otherwise the filesToBeDeleted
        // list; cached uploads ignore that list.
        if (!cachedSessionUpload) {
            Logger.log(LogAspect.PRIVATE, TAG, "Upload events batch response batchPath=[$batchPath]")

            if (batchPath != null) {
                FileStorage.delete(batchPath)
            } else {
                FileStorage.deleteFiles(filesToBeDeleted)
            }
        } else {
            batchPath?.let { FileStorage.delete(it) }

            cacheHandler.onAnalyticsDataUploaded()
        }
    }

    /**
     * The batch files are kept on failure; only cached sessions are told through onUploadError.
     */
    private fun onEventsUploadFailed(cachedSessionUpload: Boolean) {
        Logger.error(LogAspect.PRIVATE, TAG, "Upload events batch rest call failed -> fallback")
        if (cachedSessionUpload) {
            cacheHandler.onUploadError()
        }
    }

    private fun canUpload(cachedSessionUpload: Boolean): Boolean {
        // Upload needs mobileData to be exactly true or a Wi-Fi connection; for example, null
        // options with only mobile data returns false.
        if (SettingsStore.options?.mobileData != true && !NetworkUtils.isWifiConnected()) {
            Logger.log(LogAspect.PRIVATE, TAG, "Cannot upload recording data -> no WIFI && mobile not allowed")

            if (cachedSessionUpload) {
                cacheHandler.onUploadError()
            }

            return false
        }
        return true
    }

    private fun deleteBatchFile(batchFile: File?) {
        // Deletion errors are swallowed so that onAnalyticsDataUploaded always runs.
        try {
            batchFile?.let { FileStorage.delete(it) }
        } catch (e: Exception) {
            // deletion failure is ignored
        }

        cacheHandler.onAnalyticsDataUploaded()
    }

    /**
     * An inner class, so it can reach the outer handler's cleanup and failure methods with the
     * captured session name, flag and order.
     */
    private inner class UploadCallback(
        private val sessionName: String,
        private val cachedSessionUpload: Boolean,
        private val recordingOrder: String
    ) : ApiClient.Callback<Void> {
        /**
         * Cleanup is posted for any response code passed here, and the body is ignored.
         */
        override fun onResponse(
            responseCode: Int,
            body: Void?
        ) {
            // The callback runs on a network thread, which has no Looper. Cleanup is deferred to
            // the main thread rather than run inside the callback.
            Handler(Looper.getMainLooper()).post(CleanUpRecordingRunnable())
        }

        /**
         * Only cached sessions react to this failure; non-cached recordings wait on disk.
         */
        override fun onFailure(exception: Exception) {
            onRecordingUploadFailed(cachedSessionUpload)
        }

        /**
         * Nested as an inner class so it reads the callback's fields when it runs on the main
         * thread.
         */
        inner class CleanUpRecordingRunnable : Runnable {
            override fun run() {
                cleanUpRecording(sessionName, cachedSessionUpload, recordingOrder)
            }
        }
    }

    /**
     * These exceptions carry no message; only the type tells which check failed, and callers catch
     * them as plain Exception.
     */
    abstract class BaseUploadException : Exception()
    class MissingRecordException : BaseUploadException()
    class InvalidDurationException : BaseUploadException()
    class MissingRecordingFileException : BaseUploadException()

    /**
     * Holds one finished request, so the send step does not need to know how the URL, body and
     * queries were gathered.
     */
    data class RecordingDataBundle(val url: String, val parts: List<Part>, val queries: List<Query>)
    data class EventsBatchBundle(val url: String, val events: List<Event>, val queries: List<Query>)
}
