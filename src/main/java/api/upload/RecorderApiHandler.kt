/*
 * Runs the server handshake for recording sessions. A check call stores the returned settings and
 * visitor id, fires an identify call, then chains straight into an init call whose result goes
 * either to the live session handler or to the cache handler, depending on the
 * isCachedSessionUploading flag passed down the whole chain. When a check or init fails, a cached
 * upload is reported through cacheHandler.onUploadError(). A live session instead gets a runnable
 * on the main looper that sets a record order after a fixed delay. Session start is a separate
 * call, gated on the referrer flag and an existing check response.
 */
package api.upload

import android.os.Handler
import app.api.service.ApiClient
import app.api.service.ResponseAdapter
import android.os.Looper
import app.api.model.CheckRequest
import app.api.model.CheckResponse
import app.api.model.GenericResponse
import app.api.model.IdentifyRequest
import app.api.model.InitRequest
import app.api.model.InitResponse
import app.api.model.SessionStartRequest
import app.net.request.Query
import app.session.manager.AppStateInfo
import app.sdk.core.internal.session.manager.options.OptionsHelper
import app.image.files.JsonFormatter
import app.image.files.Logger
import app.image.files.RenderingModeGuard
import app.image.files.SettingsStore
import app.image.files.VisitorUtils
import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import java.util.concurrent.TimeUnit

class RecorderApiHandler : SessionStorage() {

    companion object {
        /**
         * Equals 4000 ms; each fallback runnable posted by postDelayedRunnable waits this long
         * before touching the session.
         */
        val fallbackDelayMillis = TimeUnit.SECONDS.toMillis(4)
    }

    /**
     * Created lazily on first use, so a handler that never sends a request never builds a client.
     */
    private val restHandler: ApiClient by lazy { ApiClient() }
    private val visitorUtils: VisitorUtils by lazy { VisitorUtils() }

    // --- Check request methods

    fun sendCheckRequest(isCachedSessionUploading: Boolean, sessionName: String) {
        val cdId = "".takeIf { it.isNotBlank() }
        val checkRequest = CheckRequest(SettingsStore.settingKey, visitorUtils.getVisitorId(sessionName), SettingsStore.sessionUserIdentifier, SettingsStore.sessionUserProps, cdId)

        restHandler.check(checkRequest, ResponseAdapter(object : ResponseAdapter.ResultListener<CheckResponse> {
            override fun onSuccess(responseBody: CheckResponse) {
                // Branch order matters. A null vid with recording disallowed is stored as a normal
                // response. A null vid with recording allowed falls through to the failure path.
                // Only a non-null vid leads to applyCheckResponse and the init call.
                when {
                    // No visitor id and recording is not allowed: only store the response.
                    responseBody.vid == null && !responseBody.isRecordingAllowed -> {
                        storeCheckResponse(responseBody, isCachedSessionUploading)
                    }
                    // Server returned invalid mode. Will try to use default record order.
                    responseBody.vid == null -> handleCheckRestFailure(isCachedSessionUploading)
                    // Server returned valid mode. Apply it.
                    else -> {
                        applyCheckResponse(isCachedSessionUploading, responseBody, sessionName)
                    }
                }
            }

            // A network error takes the same path as the null-vid case, so both end in the same
            // fallback.
            override fun onError() = handleCheckRestFailure(isCachedSessionUploading)
        }))
    }

    /**
     * Handles a failed check. A cached upload is aborted through the cache handler. A live session
     * gets a delayed record-order fallback, and only while it exists and is unfinished. With
     * neither, nothing happens.
     */
    private fun handleCheckRestFailure(isCachedSessionUploading: Boolean) {
        Logger.error(LogAspect.PRIVATE, "RecorderApiHandler", "Check rest call failed and trying to fallback!")
        if (isCachedSessionUploading) {
            cacheHandler.onUploadError()
        }
        // Post delayed runnable only if an active session exists and is still valid
        else if (sessionHandler.currentSession != null && !sessionHandler.isSessionFinished) {
            // Schedules the runnable 4000 ms later on the main looper instead of retrying the
            // check.
            postDelayedRunnable(createFallbackRunnable())
        }
    }

    private fun createFallbackRunnable(): Runnable = object : Runnable {
        override fun run() {
            // Do not perform fallback if there is no active session or it is invalid.
            if (sessionHandler.currentSession == null || sessionHandler.isSessionFinished) {
                return
            }

            // Uses "0", the same record order that startRecording passes to the init call.
            sessionHandler.setRecordOrder("0")
        }
    }

    fun sendSessionUpdate() {
        // Any skip condition ends the method before a request is built, so identify is never
        // attempted.
        if (shouldSkipCheck()) {
            return
        }

        val properties = JsonFormatter.mergeJson(
                SettingsStore.sessionUserImmutableProps, SettingsStore.sessionUserProps, true
        )
        // The force-unwrap depends on shouldSkipCheck having rejected a null visitor id for the
        // same sessionKey.
        val identifyRequest = IdentifyRequest(
                visitorUtils.getVisitorId(sessionHandler.sessionKey)!!, SettingsStore.sessionUserIdentifier, properties
        )

        // Fire-and-forget: success and error are both ignored, so a failed identify never triggers
        // a fallback.
        restHandler.identify(identifyRequest, ResponseAdapter(object : ResponseAdapter.ResultListener<GenericResponse> {
            override fun onSuccess(body: GenericResponse) = Unit
            override fun onError() = Unit
        }))
    }

    /**
     * Returns true if any condition holds. The `?.isEmpty() != false` form counts both null and ""
     * as missing: a null id gives null != false, which is true. A consent object whose api is null
     * or false also causes a skip.
     */
    private fun shouldSkipCheck(): Boolean {
        // Skip when the visitor id or user identifier is missing, identify was already done
        // or API consent is not granted
        return visitorUtils.getVisitorId(sessionHandler.sessionKey)?.isEmpty() != false ||
                SettingsStore.sessionUserIdentifier?.isEmpty() != false ||
                SettingsStore.isIdentifyAlreadyDone ||
                SettingsStore.consent?.api != true
    }

    /**
     * Steps run in order. Settings, the visitor id and options are stored first, then identify is
     * attempted, then the response goes to the live or cached target. Last, the init call starts,
     * so a successful check always leads to an init request.
     */
    private fun applyCheckResponse(isCachedSessionUploading: Boolean, checkResponse: CheckResponse, sessionName: String) {
        SettingsStore.applyCheckResponse(checkResponse)
        checkResponse.vid?.let { visitorUtils.storeVisitorId(it, sessionName) }
        OptionsHelper.applyOptions(checkResponse.options)
        RenderingModeGuard.enforceRenderingMode(checkResponse.options.canSwitchRenderingMode)

        sendSessionUpdate()

        if (!isCachedSessionUploading) {
            sessionHandler.setCheckResponse(checkResponse)
        } else {
            cacheHandler.setCheckResponse(checkResponse)
        }

        startRecording(isCachedSessionUploading, sessionName)
    }

    /**
     * Used when recording is not allowed. The response is stored in the settings and in the target
     * handler, but no visitor id, options, identify or init call follow.
     */
    private fun storeCheckResponse(responseBody: CheckResponse, isCachedSessionUploading: Boolean) {
        SettingsStore.applyCheckResponse(responseBody)
        if (!isCachedSessionUploading) {
            sessionHandler.setCheckResponse(responseBody)
        } else {
            cacheHandler.setCheckResponse(responseBody)
        }
    }

    // --- Init Request methods

    fun startRecording(isCachedSessionUploading: Boolean, sessionName: String) {
        // Always starts the init call with record order "0".
        sendInitRequest(isCachedSessionUploading, sessionName, "0")
    }

    fun sendInitRequest(isCachedSessionUploading: Boolean, sessionName: String, recordOrder: String) {
        // With no session or no visitor id, the method returns silently. No request is sent and no
        // failure handling runs.
        val requestAndQuery = buildInitRequest(isCachedSessionUploading, sessionName) ?: return

        restHandler.init(requestAndQuery.first, requestAndQuery.second,
                ResponseAdapter<InitResponse>(object : ResponseAdapter.ResultListener<InitResponse> {
                    override fun onSuccess(responseBody: InitResponse) {
                        // Missing rid or sid is handled as a failed init call
                        if (responseBody.rid == null || responseBody.sid == null) {
                            // A reply lacking rid or sid takes the same path as a network error.
                            handleInitRestFailure(isCachedSessionUploading, recordOrder)
                            return
                        }

                        // Reads back the sid sent in the query, which is "" when no lookup id was
                        // available, to compare it with the sid the server returned.
                        val lastSid = requestAndQuery.second.find { it.name == "sid" }?.value
                        applyInitResponse(isCachedSessionUploading, recordOrder, responseBody, lastSid)
                    }

                    override fun onError() = handleInitRestFailure(isCachedSessionUploading, recordOrder)
                }))
    }

    private fun buildInitRequest(isCachedSessionUploading: Boolean, sessionName: String): Pair<InitRequest, List<Query>>? {
        val session = getSession(isCachedSessionUploading) ?: return null

        val lookupId = if (isCachedSessionUploading) {
            // Use SID from cache if uploading cached session
            cacheHandler.sessionId
        } else {
            sessionHandler.currentSession?.sessionId ?: SettingsStore.initResponse?.sid
        }

        val settingKey = SettingsStore.settingKey
        val vuid = visitorUtils.getVisitorId(sessionName) ?: return null
        val recordingHost = session.recording?.writerHost
        val request = InitRequest(settingKey, vuid, recordingHost)
        // A missing lookup id is sent as an empty sid rather than leaving the parameter out.
        val query = listOf(Query("lookup", "find"), Query("sid", lookupId ?: ""))
        return Pair(request, query)
    }

    private fun applyInitResponse(isCachedSessionUploading: Boolean, recordOrder: String, initResponse: InitResponse, requestSid: String?) {
        // A differing sid is only logged. The response is still applied below, so the server's sid
        // wins. For example, request "" and response "abc" logs and then stores "abc".
        if (requestSid != initResponse.sid) {
            Logger.error(LogAspect.REST, "RecorderApiHandler", "Server returned different SID: lastSid=[$requestSid] newSid=[${initResponse.sid}]")
        }

        if (!isCachedSessionUploading) {
            // Only the live path persists the init response globally. A cached upload leaves
            // SettingsStore untouched.
            SettingsStore.initResponse = initResponse
            sessionHandler.setInitResponse(initResponse, recordOrder)
        } else {
            cacheHandler.setInitResponse(initResponse, recordOrder)
        }
    }

    /**
     * Works like handleCheckRestFailure, except the fallback replays the record order this init
     * call was sent with.
     */
    private fun handleInitRestFailure(isCachedSessionUploading: Boolean, recordOrder: String) {
        Logger.error(LogAspect.PRIVATE, "RecorderApiHandler", "Init rest call failed and trying to fallback!")
        if (isCachedSessionUploading) {
            cacheHandler.onUploadError()
        }
        // Post delayed runnable only if an active session exists and is still valid
        else if (sessionHandler.currentSession != null && !sessionHandler.isSessionFinished) {
            // Binds recordOrder now, so the later runnable sets the same value the failed request
            // used.
            postDelayedRunnable(createRecordOrderRunnable(recordOrder))
        }
    }

    private fun createRecordOrderRunnable(recordOrder: String): Runnable = object : Runnable {
        override fun run() {
            // Do not perform fallback if there is no active session or it is invalid.
            if (sessionHandler.currentSession == null || sessionHandler.isSessionFinished) {
                return
            }
            sessionHandler.setRecordOrder(recordOrder)
        }
    }

    // --- Start-Session methods

    fun sendSessionStart() {
        val session = sessionHandler.currentSession
        if (isSessionInvalid(session)) return // We can not send session if active session does not exist or it's invalid

        // The non-null assertion relies on isSessionInvalid having returned false only when the
        // session is non-null.
        val sessionStartRequest = buildSessionStartRequest(session!!)
        sessionStartRequest?.let {
            restHandler.update(it, ResponseAdapter(SessionStartResultListener()))
        }
    }

    /**
     * True when the forced referrer update flag is off, when there is no session, or when the
     * session has no check response yet. Any one of these blocks the session-start request.
     */
    private fun isSessionInvalid(session: AppStateInfo?): Boolean {
        return !SettingsStore.isReferrerUpdateForce
                || session == null
                || session.checkResponse == null
    }

    private fun buildSessionStartRequest(session: AppStateInfo): SessionStartRequest? {
        val sid = session.sessionId
        val vid = session.checkResponse.vid
        // A missing session id or visitor id yields null, and sendSessionStart then sends nothing.
        if (sid.isNullOrEmpty() || vid.isNullOrEmpty()) {
            return null
        }
        val settingKey = SettingsStore.settingKey
        val referrer = SettingsStore.referrerValue
        val source = SettingsStore.referrerSource
        // The visitor id is only checked here and is not part of the request.
        return SessionStartRequest(settingKey, sid, referrer, source)
    }

    // --- Helper methods

    private fun postDelayedRunnable(runnable: Runnable) {
        // Called on network threads, which have no Looper, so the runnable goes to the main one.
        Handler(Looper.getMainLooper()).postDelayed(runnable, fallbackDelayMillis)
    }
}
