/*
 * Collects analytics events into an in-memory queue, attaches the global session and user
 * properties kept in SettingsStore, and writes the events to cache files and uploads them. Each
 * track method first checks isTrackingEnabled, then builds an event and passes it to enqueueEvent.
 * enqueueEvent starts a scheduled executor that runs flushPendingEvents every 20 seconds, or
 * flushes at once when more than 100 events are queued. flush() ends a session: it suspends
 * tracking until resume(), stops the executor, and uploads events cached in per-recording folders.
 * Property objects are read lazily, and the merged copy is cleared whenever either set is saved.
 */
package app.analytics.tracking

import android.os.Bundle
import app.api.model.EventBatch
import app.analytics.event.AnrEvent
import app.analytics.event.CrashEvent
import app.analytics.event.CustomEvent
import app.analytics.event.Event
import app.analytics.event.RageClickEvent
import app.analytics.event.RequestEvent
import app.analytics.event.ScreenEvent
import app.analytics.event.SelectorEvent
import app.core.context.SdkContext
import app.image.files.AspectLogger
import app.image.files.FileStorage
import app.image.files.JsonFormatter
import app.image.files.Logger
import app.image.files.RandomStrings
import app.image.files.SettingsStore
import app.network.interception.InterceptedRequest
import app.replay.event.ClickEvent
import app.replay.event.RageClick
import app.util.concurrent.ThreadPools
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType
import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import java.io.File
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class TrackingHandler {

    /**
     * Both are resolved on first use, so SdkContext must already have its managers set up before
     * the first call that reads them.
     */
    private val uploadApiHandler by lazy { SdkContext.getUploadManager() }
    private val sessionHandler by lazy { SdkContext.getSessionManager() }

    /**
     * Lazily filled from SettingsStore by the getters below; null means not loaded yet, or nothing
     * is stored.
     */
    private var cachedSessionProperties: JSONObject? = null
    private var cachedUserProperties: JSONObject? = null
    /**
     * Cached merge of session and user properties, built by getMergedProperties. Any save or reset
     * sets it to null so the next read rebuilds it.
     */
    private var mergedProperties: JSONObject? = null
    /**
     * Keyed by the UUID returned from startTimedEvent. An entry is removed when its event is
     * stopped or cancelled, so each id yields at most one event.
     */
    private val timedEvents: MutableMap<String, TimedEvent> = hashMapOf()
    /**
     * Replaced, not cleared, by drainPendingEvents, so a list that has been handed out is never
     * changed afterwards.
     */
    private var pendingEvents = arrayListOf<Event>()
    /**
     * Non-null only while the periodic flush is scheduled. stopFlushExecutor resets it so the next
     * enqueueEvent can schedule a new one.
     */
    private var flushExecutor: ScheduledThreadPoolExecutor? = null
    /**
     * Set by flush() when a session finishes. It makes isTrackingEnabled return false while a
     * session exists, until resume() clears it.
     */
    private var trackingSuspended = false

    class TimedEvent(
        val eventName: String,
        val properties: JSONObject?
    ) {
        /**
         * Taken when the TimedEvent is built, which is the moment startTimedEvent stores it. Stop
         * and cancel subtract it from the current time.
         */
        val startTime = System.currentTimeMillis()
    }

    /**
     * Parses the stored immutable properties once and keeps the result. If nothing is stored, or
     * parsing fails and only logs, the cache stays null and the store is read again on the next
     * access.
     */
    private val userProperties: JSONObject?
        get() {
            if (cachedUserProperties == null) {
                try {
                    val immutablePropsStr = SettingsStore.globalImmutableProps
                    if (immutablePropsStr != null) {
                        cachedUserProperties = JSONObject(immutablePropsStr)
                    }
                } catch (e: Exception) {
                    AspectLogger.logError(LogAspect.PRIVATE, "TrackingHandler", e)
                }
            }
            return cachedUserProperties
        }

    private val sessionProperties: JSONObject?
        get() {
            if (cachedSessionProperties == null) {
                try {
                    val propsStr = SettingsStore.globalProps
                    if (propsStr != null) {
                        cachedSessionProperties = JSONObject(propsStr)
                    }
                } catch (e: Exception) {
                    AspectLogger.logError(LogAspect.PRIVATE, "TrackingHandler", e)
                }
            }
            return cachedSessionProperties
        }

    /**
     * Session properties are listed before user properties. The merge runs only when the cache is
     * empty, so later changes must go through the save methods to be seen.
     */
    private fun getMergedProperties(): JSONObject? {
        if (mergedProperties == null) {
            mergedProperties = JsonFormatter.mergeAll(
                listOf(
                    sessionProperties,
                    userProperties
                ), isImmutable = false
            )
        }
        return mergedProperties
    }

    /**
     * Clears the merged cache first, so the next event picks up the updated user properties.
     */
    private fun saveUserProperties() {
        mergedProperties = null
        SettingsStore.globalImmutableProps = cachedUserProperties.toString()
    }

    private fun saveSessionProperties() {
        mergedProperties = null
        SettingsStore.globalProps = cachedSessionProperties.toString()
    }

    /**
     * shutdown lets a flush that is already running finish but schedules no more runs. Nulling the
     * field allows startTrackerExecutor to create a new pool.
     */
    private fun stopFlushExecutor() {
        flushExecutor?.apply {
            shutdown()
            flushExecutor = null
        }
    }

    /**
     * The snapshot and the swap happen under the lock that enqueueEvent adds under. Events added
     * afterwards go into the new list.
     */
    private fun drainPendingEvents(): ArrayList<Event> {
        synchronized(this) {
            val events = ArrayList(pendingEvents)
            pendingEvents = ArrayList()
            return events
        }
    }

    /**
     * Runs on the executor every interval, or from enqueueEvent. When the session is finished,
     * events are written to the session folder as well as the session file. They are uploaded only
     * while the session is started and recording; otherwise they stay in the cache file. With no
     * session they stay pending for the next one.
     */
    private fun flushPendingEvents() {
        // An empty queue has nothing to write. Without a session the events are kept in memory,
        // and because tracking is always enabled with no session, they keep piling up until a
        // session exists.
        if (pendingEvents.isEmpty() || !sessionHandler.hasSession()) {
            return
        }

        val eventsToCache = drainPendingEvents()
        if (sessionHandler.isSessionFinished) {
            val sessionKey = sessionHandler.getSessionByKey("").sessionKey
            saveEventsToFolder(eventsToCache, sessionKey)
        }

        val sessionKey = sessionHandler.getSessionByKey("").sessionKey
        val cacheFile = saveEventsToFile(eventsToCache, sessionKey)

        // The cache file is written in every case above; only the upload depends on the session
        // being started and recording.
        if (sessionHandler.isSessionStarted && sessionHandler.isRecording) {
            uploadApiHandler.uploadEventsBatch(
                cacheFile,
                filesToBeDeleted = null,
                eventsRequest = EventBatch(eventsToCache),
                cachedSessionUpload = false,
                recordingOrder = sessionHandler.sessionIndex.toString(),
                sessionName = sessionHandler.getSessionKey()
            )
        }
    }

    fun trackEvent(eventName: String) {
        trackEvent(eventName, null as JSONObject?)
    }

    /**
     * A null or empty bundle is converted by JsonFormatter before reaching the JSONObject
     * overload, which all overloads end in.
     */
    fun trackEvent(eventName: String, bundle: Bundle?) {
        trackEvent(eventName, JsonFormatter.bundleToJson(bundle))
    }

    /**
     * The logged canTrack value is computed for NO_TRACKING, while the actual gate below uses
     * FULL_TRACKING.
     */
    fun trackEvent(eventName: String, eventProperties: JSONObject?) {
        Logger.log(
            LogAspect.PRIVATE,
            "TrackingHandler",
            "track(): eventName=[" + eventName + "] canTrack=[" + isTrackingEnabled(
                EventTrackingMode.NO_TRACKING
            ) + "]"
        )
        if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING)) {
            // The caller's properties are listed ahead of the global merged properties.
            val mergedProps = JsonFormatter.mergeAll(
                listOf(
                    eventProperties,
                    getMergedProperties()
                ), isImmutable = false
            )
            val event = Event(eventName, mergedProps)
            enqueueEvent(event)
        }
    }

    fun startTimedEvent(eventName: String): String? {
        return startTimedEvent(eventName, null as JSONObject?)
    }

    fun startTimedEvent(eventName: String, bundle: Bundle?): String? {
        return startTimedEvent(eventName, JsonFormatter.bundleToJson(bundle))
    }

    /**
     * Returns null when tracking is disabled, and nothing is stored. Stopping or cancelling with
     * an id that is not in the map does nothing.
     */
    fun startTimedEvent(eventName: String, eventProperties: JSONObject?): String? {
        Logger.log(
            LogAspect.PRIVATE,
            "TrackingHandler",
            "startTimedCustomEvent(): eventName=[" + eventName + "] canTrack=[" + isTrackingEnabled(
                EventTrackingMode.NO_TRACKING
            ) + "]"
        )
        if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING)) {
            val eventId = RandomStrings.newUuid()
            timedEvents[eventId] = TimedEvent(eventName, eventProperties)
            return eventId
        }

        return null
    }

    fun stopTimedCustomEventById(eventId: String) {
        stopTimedCustomEvent(eventId, null as JSONObject?)
    }

    fun stopTimedCustomEvent(eventId: String, bundle: Bundle?) {
        stopTimedCustomEvent(eventId, JsonFormatter.bundleToJson(bundle))
    }

    fun stopTimedCustomEvent(eventId: String, eventProperties: JSONObject?) {
        Logger.log(
            LogAspect.PRIVATE,
            "TrackingHandler",
            "stopTimedCustomEvent(): eventId=[" + eventId + "] canTrack=[" + isTrackingEnabled(
                EventTrackingMode.NO_TRACKING
            ) + "]"
        )
        if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING)) {
            if (timedEvents.containsKey(eventId)) {
                // remove runs before the event is built, so a second stop or cancel with the same
                // id finds nothing and sends no duplicate.
                val timedEvent = timedEvents.remove(eventId)!!
                // Three sources are merged in this order: the properties given at start, those
                // given at stop, then the global merged properties.
                val mergedProps = JsonFormatter.mergeAll(
                    listOf(
                        timedEvent.properties,
                        eventProperties,
                        getMergedProperties()
                    ), isImmutable = false
                )
                // Elapsed wall-clock time. For example, a start at 1,000 ms and a stop at 4,500 ms
                // give a duration of 3,500 ms.
                val timeMs = System.currentTimeMillis() - timedEvent.startTime
                val event = CustomEvent(
                    timedEvent.eventName,
                    timeMs,
                    mergedProps
                )
                enqueueEvent(event)
            }
        }
    }

    fun cancelTimedCustomEventById(eventId: String, reason: String) {
        cancelTimedCustomEvent(eventId, reason, null as JSONObject?)
    }

    fun cancelTimedCustomEvent(eventId: String, reason: String, bundle: Bundle?) {
        cancelTimedCustomEvent(eventId, reason, JsonFormatter.bundleToJson(bundle))
    }

    /**
     * Works like stopTimedCustomEvent, but passes the reason as a fourth argument to CustomEvent,
     * which tells a cancelled event apart from a completed one.
     */
    fun cancelTimedCustomEvent(eventId: String, reason: String, eventProperties: JSONObject?) {
        Logger.log(
            LogAspect.PRIVATE,
            "TrackingHandler",
            "cancelTimedCustomEvent(): eventId=[" + eventId + "]canTrack=[" + isTrackingEnabled(
                EventTrackingMode.NO_TRACKING
            ) + "]"
        )
        if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING)) {
            if (timedEvents.containsKey(eventId)) {
                val timedEvent = timedEvents.remove(eventId)!!
                val mergedProps = JsonFormatter.mergeAll(
                    listOf(
                        timedEvent.properties,
                        eventProperties,
                        getMergedProperties()
                    ), isImmutable = false
                )
                val timeMs = System.currentTimeMillis() - timedEvent.startTime
                val event = CustomEvent(
                    timedEvent.eventName,
                    timeMs,
                    mergedProps,
                    reason
                )

                enqueueEvent(event)
            }
        }
    }

    fun cancelAllTimedEvents(reason: String) {
        Logger.log(
            LogAspect.PRIVATE,
            "TrackingHandler",
            "Canceling all timed events because of: $reason"
        )
        // Iterate over a copy, cancelling removes entries from the map
        for (eventId in ArrayList(timedEvents.keys)) {
            cancelTimedCustomEventById(eventId, reason)
        }
    }

    /**
     * Wraps the given trace string in an AnrEvent carrying the global merged properties.
     */
    fun trackTraceStart(startTrace: String) {
        if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING)) {
            val event = AnrEvent(startTrace, getMergedProperties())
            enqueueEvent(event)
        }
    }

    fun trackUserInteraction(
        type: String,
        selector: ClickEvent
    ) {
        // Gated by IGNORE_USER_INTERACTION, so the stored tracking mode can switch off this event
        // type by itself.
        if (isTrackingEnabled(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            val event = SelectorEvent(type, selector, getMergedProperties())
            enqueueEvent(event)
        }
    }

    fun trackScreenView(
        id: String,
        screenName: String,
        duration: Long,
        viewType: ViewType,
        viewState: ViewState,
        forceTrack: Boolean
    ) {
        // With forceTrack, the gate uses FULL_TRACKING, which isModeAllowed always accepts. Only
        // recording and suspension can then block the screen event.
        if (isTrackingEnabled(if (forceTrack)
                EventTrackingMode.FULL_TRACKING else EventTrackingMode.IGNORE_NAVIGATION_INTERACTION)
        ) {
            // The screen event carries the view-type JSON merged with the global properties, not
            // any caller-supplied properties.
            val event = ScreenEvent(
                id,
                screenName,
                duration,
                ScreenEvent.viewStateToEventType(viewState),
                buildViewTypeProperties(viewType)
            )
            enqueueEvent(event)
        }
    }

    @Throws(JSONException::class)
    fun trackRequest(
        interceptedRequest: InterceptedRequest
    ) {
        if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING)) {
            // Reads session and user properties directly instead of the merged cache. The
            // request's own JSON comes first in the merge.
            val mergedJsonObject = JsonFormatter.mergeAll(
                listOf(
                    interceptedRequest.toJson(),
                    sessionProperties,
                    userProperties
                ), isImmutable = false
            )
            val event = RequestEvent(interceptedRequest, mergedJsonObject)
            enqueueEvent(event)
        }
    }

    fun trackRageClick(rageClick: RageClick) {
        // Gated by IGNORE_RAGE_CLICKS, so only this event type depends on that bit of the stored
        // mode.
        if (isTrackingEnabled(EventTrackingMode.IGNORE_RAGE_CLICKS)) {
            val event = RageClickEvent(rageClick, getMergedProperties())
            enqueueEvent(event)
        }
    }

    fun trackCrash(crashStackTrace: String, screenName: String, crashProperties: JSONObject) {
        if (isTrackingEnabled(EventTrackingMode.FULL_TRACKING)) {

            // The crash properties come first in the merge, followed by the session and user
            // properties read directly.
            val mergedProps = JsonFormatter.mergeAll(
                listOf(
                    crashProperties,
                    sessionProperties,
                    userProperties
                ), isImmutable = false
            )
            val event = CrashEvent(crashStackTrace, screenName, mergedProps)
            enqueueEvent(event)
        }
    }

    /**
     * Returns only custom events for one recording of a session. As a side effect, it empties the
     * pending queue and deletes that recording's cached file.
     */
    fun getWholeSessionEventsStack(sessionKey: String, recordOrder: Int): ArrayList<Event> {
        Logger.log(
            LogAspect.PRIVATE,
            "TrackingHandler",
            "getWholeSessionEventsStack(): sessionKey=[$sessionKey] recordOrder=[$recordOrder]"
        )
        val eventsToCache = drainPendingEvents()
        // The drained events are written to the session file before the recording's cached file is
        // read and deleted.
        saveEventsToFile(eventsToCache, sessionKey)
        val sessionFile = FileStorage.cachedPath(true, false, sessionKey, recordOrder.toString())
        val eventsStack = FileStorage.readEvents(sessionFile)
        FileStorage.delete(sessionFile)
        // Events from the file come first, followed by the events that were still pending in
        // memory.
        eventsStack.addAll(eventsToCache)
        val returnEvents = arrayListOf<Event>()
        for (event in eventsStack) {
            if (event.isCustomEvent) {
                returnEvents.add(event)
            }
        }
        return ArrayList(returnEvents)
    }

    /**
     * Persists pending events under key, then visits each folder in the current session's
     * analytics directory. Each folder's name is used as its recording order and checked as a
     * session key.
     */
    fun flush(isSessionFinished: Boolean, handleCrash: Boolean, key: String) {
        Logger.log(
            LogAspect.PRIVATE,
            "TrackingHandler",
            String.format("Flushing events: isSessionFinished=[%b]", isSessionFinished)
        )
        // Suspending and stopping the executor before draining means no periodic flush runs after
        // the final drain, and no new events are accepted until resume().
        if (isSessionFinished) {
            trackingSuspended = true
            stopFlushExecutor()
        }
        val eventsToCache = drainPendingEvents()
        persistEvents(eventsToCache, key)

        val cachedAnalyticsPath =
            FileStorage.getAnalyticsDir(true, disableIdEncryption = true, sessionHandler.getSessionKey())
        // listFiles returns null when the path is not a readable directory, and in that case
        // nothing is uploaded.
        val analyticsFolders = cachedAnalyticsPath.listFiles()
        if (analyticsFolders != null) {
            for (analyticsFolder in analyticsFolders) {
                val analyticsFolderPath = FileStorage.getAnalyticsDir(
                    true,
                    disableIdEncryption = true,
                    sessionHandler.getSessionKey(),
                    analyticsFolder.name
                )
                val analyticsEventsFromFolder = FileStorage.readEvents(analyticsFolderPath)
                val cachedEventsFiles = arrayListOf<File>()
                cachedEventsFiles.addAll(analyticsFolder.listFiles())
                Logger.log(
                    LogAspect.PRIVATE,
                    "TrackingHandler",
                    "flush(): just before loadAnalyticsEventsFromFolder: isSessionFinished=[$isSessionFinished]"
                )
                // While a crash is being handled, and for folders with no events, nothing is
                // uploaded and the folder's files are left in place.
                if (!handleCrash && analyticsEventsFromFolder.isNotEmpty()) {
                    Logger.log(
                        LogAspect.PRIVATE,
                        "TrackingHandler",
                        String.format(
                            "flush(): analyticsFolderPath=[%s]",
                            analyticsFolderPath.path
                        )
                    )
                    AspectLogger.logList(
                        LogAspect.PRIVATE,
                        "TrackingHandler",
                        cachedEventsFiles, "flush(): cachedEventsFiles=[%s]"
                    )

                    if (sessionHandler.hasSessionForKey(analyticsFolder.name) && sessionHandler.isRecording) {
                        // The folder path is passed as the upload file only for a finished
                        // session. All files in the folder are passed as the files to delete.
                        uploadApiHandler.uploadEventsBatch(
                            if (isSessionFinished) analyticsFolderPath else null,
                            filesToBeDeleted = cachedEventsFiles.toTypedArray(),
                            eventsRequest = EventBatch(analyticsEventsFromFolder),
                            cachedSessionUpload = false,
                            recordingOrder = analyticsFolder.name,
                            sessionName = sessionHandler.getSessionKey()
                        )
                    }
                }
            }
        }
    }

    /**
     * Deletes the current session's analytics directory and cached file, then drops the in-memory
     * queue. Timed events and property caches are kept.
     */
    fun cleanUpOldFiles() {
        val sessionKey = sessionHandler.getSessionKey()
        FileStorage.delete(
            FileStorage.getAnalyticsDir(
                true,
                disableIdEncryption = false,
                sessionKey
            )
        )
        FileStorage.delete(FileStorage.cachedPath(true, disableIdEncryption = false, sessionKey))
        pendingEvents = arrayListOf()
    }

    /**
     * Only clears the suspension. The executor is started again by the next enqueueEvent.
     */
    fun resume() {
        trackingSuspended = false
    }

    /**
     * Clears the stored non-immutable properties. The immutable user properties stay in
     * SettingsStore and are parsed again on the next read.
     */
    fun resetTrackingState() {
        mergedProperties = null
        cachedSessionProperties = null
        cachedUserProperties = null
        SettingsStore.removeGlobalProps()
    }

    @Throws(JSONException::class)
    fun updateProperties(eventProperties: JSONObject?, immutable: Boolean) {
        if (eventProperties != null) {
            val copy = JsonFormatter.copyJson(eventProperties)
            // The immutable flag selects the user-property store and is also passed to mergeJson.
            // Otherwise the session-property store is updated. A null argument changes nothing.
            if (immutable) {
                cachedUserProperties = JsonFormatter.mergeJson(
                    userProperties,
                    copy, immutable
                )
                saveUserProperties()
            } else {
                cachedSessionProperties = JsonFormatter.mergeJson(
                    sessionProperties,
                    copy, immutable
                )
                saveSessionProperties()
            }
        }
    }

    /**
     * The executor is created only once while it is running, so the repeated calls from
     * enqueueEvent do not stack schedules.
     */
    private fun startTrackerExecutor(trackerRunnable: Runnable) {
        if (flushExecutor == null) {
            val executor: ScheduledThreadPoolExecutor =
                ThreadPools.createScheduledPool(2, "event")
            // The first flush runs one interval after creation. Runs then follow at a fixed rate
            // every 20 seconds on a pool of two threads.
            executor.scheduleAtFixedRate(
                trackerRunnable,
                FLUSH_INTERVAL_MS,
                FLUSH_INTERVAL_MS,
                TimeUnit.MILLISECONDS
            )
            flushExecutor = executor
        }
    }

    private fun createTrackerRunnable(): Runnable {
        return Runnable { flushPendingEvents() }
    }

    /**
     * Only the add is inside the lock, matching drainPendingEvents.
     */
    private fun enqueueEvent(event: Event) {
        synchronized(this) { pendingEvents.add(event) }
        startTrackerExecutor(createTrackerRunnable())
        // Once the queue holds more than 100 events, for example on the 101st add, the flush runs
        // right away on the caller's thread instead of waiting for the timer.
        if (pendingEvents.size > 100) {
            flushPendingEvents()
        }
    }

    /**
     * The session is looked up by the given key, and its resolved sessionKey is passed as both
     * path arguments to FileStorage.sessionFile.
     */
    private fun saveEventsToFile(eventsToCache: ArrayList<Event>, sessionKey: String): File {
        val cacheFile = FileStorage.sessionFile(
            true,
            sessionHandler.getSessionByKey(sessionKey).sessionKey,
            sessionHandler.getSessionByKey(sessionKey).sessionKey
        )
        FileStorage.writeEvents(cacheFile, eventsToCache)
        return cacheFile
    }

    private fun saveEventsToFolder(eventsToCache: ArrayList<Event>, sessionKey: String): File {
        val analyticsFolder = FileStorage.sessionFolder(
            true,
            sessionHandler.getSessionByKey(sessionKey).sessionKey,
            sessionHandler.getSessionByKey(sessionKey).sessionKey
        )
        FileStorage.writeEvents(analyticsFolder, eventsToCache)
        return analyticsFolder
    }

    /**
     * An empty list writes nothing. Otherwise the folder copy is written only for a finished
     * session, and the session file is always written.
     */
    private fun persistEvents(eventsToCache: ArrayList<Event>, sessionKey: String) {
        if (eventsToCache.isNotEmpty()) {
            if (sessionHandler.isSessionFinished) {
                saveEventsToFolder(eventsToCache, sessionKey)
            }
            saveEventsToFile(eventsToCache, sessionKey)
        }
    }

    /**
     * The view-type JSON is listed ahead of the global merged properties.
     */
    private fun buildViewTypeProperties(viewType: ViewType): JSONObject? {
        return JsonFormatter.mergeAll(
            listOf(
                ScreenEvent.generateViewTypeJson(viewType),
                getMergedProperties()
            ), isImmutable = false
        )
    }

    fun removeProperty(propertyKey: String) {
        // These two reads are kept only for their side effect: they load the caches from
        // SettingsStore, so a key can be removed even before any event has been tracked.
        sessionProperties
        userProperties
        // Each set is saved again only if it exists, which also clears the merged cache so later
        // events no longer carry the key.
        if (cachedSessionProperties != null) {
            cachedSessionProperties?.remove(propertyKey)
            saveSessionProperties()
        }
        if (cachedUserProperties != null) {
            cachedUserProperties?.remove(propertyKey)
            saveUserProperties()
        }
    }

    // A mode is allowed when its bits differing from full tracking are set in the stored tracking mode
    fun isModeAllowed(prohibitedEventTrackingMode: EventTrackingMode): Boolean {
        // FULL_TRACKING returns true without reading the stored mode, so callers that pass it are
        // limited only by recording and suspension in isTrackingEnabled.
        return prohibitedEventTrackingMode == EventTrackingMode.FULL_TRACKING ||
            (prohibitedEventTrackingMode.code.toInt() xor EventTrackingMode.FULL_TRACKING.code.toInt() and
                SettingsStore.eventTrackingMode.toInt()).toByte() > 0
    }

    private fun isTrackingEnabled(mode: EventTrackingMode): Boolean {
        // The && terms bind tighter than ||. With no session, every event is accepted and queued.
        // With a session, the recorder must be on, tracking not suspended, and the mode allowed.
        return !sessionHandler.hasSession() || sessionHandler.isRecording && !trackingSuspended && isModeAllowed(
            mode
        )
    }

    companion object {
        /**
         * Used as both the initial delay and the period of the flush schedule.
         */
        private val FLUSH_INTERVAL_MS = TimeUnit.SECONDS.toMillis(20)
    }
}
