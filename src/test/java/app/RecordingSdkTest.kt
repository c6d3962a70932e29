/*
 * Tests a session recording SDK under Robolectric against a local RecordingServer built with the
 * known key "key". Each test initialises SdkContext and points SettingsStore at that server, then
 * drives the session manager, tracking handler, uploaders and identification through their calls.
 * Results are read from the server's received requests or from session files in FileStorage. Work
 * is posted to the main looper and to other threads, so waitFor idles the looper and polls until a
 * condition holds. The tests cover batched events, session lifecycle, cached uploads, the check
 * and init handshake, identify, tracking modes, timed events and the response adapter.
 */
package app

import android.os.Looper
import app.analytics.event.Event
import app.api.model.GenericResponse
import app.api.service.ResponseAdapter
import app.core.context.SdkContext
import app.identify.IdentificationManager
import app.image.files.FileStorage
import app.image.files.SettingsStore
import app.image.files.TimeFormat
import app.image.files.VisitorUtils
import app.replay.event.RageClick
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servers.recording.RecordingServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordingSdkTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own started server, which
     * tearDown stops.
     */
    private val server = RecordingServer(setOf("key")).start()
    /**
     * These are getters rather than stored values, so every use fetches from SdkContext after
     * setUp has initialised it.
     */
    private val sessions get() = SdkContext.getSessionManager()
    private val tracking get() = SdkContext.getTrackingHandler()

    @Before
    fun setUp() {
        // SdkContext is initialised with the application first; then host and key are pointed at
        // this test's server.
        SdkContext.init(RuntimeEnvironment.getApplication())
        SettingsStore.serverHost = server.url
        SettingsStore.settingKey = "key"
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls for up to 10 000 ms, idling the main looper every 20 ms so posted callbacks run. The
     * final assert fails the test if the condition never held.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * Starts a session, sends the check request for its key, and waits until the session manager
     * reports the session as started.
     */
    private fun handshake() {
        sessions.startSession()
        SdkContext.getRecordingSettingsManager().sendCheckRequest(false, sessions.sessionKey)
        waitFor { sessions.isSessionStarted }
    }

    /**
     * Flushes with the current session key, then reads the events back from that session's file.
     * Both folder arguments use the session key.
     */
    private fun flushedEvents(): List<Event> {
        tracking.flush(false, false, sessions.sessionKey)
        return FileStorage.readEvents(FileStorage.sessionFile(false, sessions.sessionKey, sessions.sessionKey))
    }

    @Test
    fun eventsAreUploadedAsOneBatch() {
        handshake()
        // 101 events, indexed 0 to 100, must arrive in one request whose body is a JSON array. Its
        // last element is event100 with n equal to 100.
        repeat(101) { tracking.trackEvent("event$it", JSONObject().put("n", it)) }
        val batch = JSONArray(server.await("rec/events/mobile/").single().body)
        assertEquals(101, batch.length())
        assertEquals("event100", batch.getJSONObject(100).getString("name"))
        assertEquals(100, batch.getJSONObject(100).getJSONObject("props").getInt("n"))
        // After the upload, the session file must disappear.
        waitFor { !FileStorage.sessionFile(false, sessions.sessionKey, sessions.sessionKey).exists() }
    }

    @Test
    fun sessionStartsPausesAndCloses() {
        sessions.startSession()
        val first = sessions.sessionKey
        // After a pause there is no current session, but the paused one is still held and can be
        // found by its key.
        sessions.pauseSession()
        assertFalse(sessions.hasSession())
        assertTrue(sessions.hasAnySession())
        assertEquals(first, sessions.getSessionByKey(first).sessionKey)
        // Starting again yields a new key rather than resuming the paused one.
        sessions.startSession()
        val second = sessions.sessionKey
        assertNotEquals(first, second)
        tracking.startTimedEvent("flight")
        // Closing with a reason writes the open timed event "flight" into the second session's
        // file, with the reason as its value.
        sessions.closeSession("user_left")
        assertFalse(sessions.hasSession())
        val events = FileStorage.readEvents(FileStorage.sessionFile(false, second, second))
        assertEquals("flight", events.single().name)
        assertEquals("user_left", events.single().value)
    }

    @Test
    fun cachedSessionIsUploadedThenDeleted() {
        // Builds a cached session "old", index "0", with an events file, recording JSON (start
        // 1000000, duration 1500), a duration file ending in a newline, and a video file.
        FileStorage.writeEvents(FileStorage.sessionFolder(true, "old", "0"), listOf(Event("cached", null)))
        FileStorage.getRecordingFile(true, "old", "0").writeText("""{"session_start":1000000,"session_duration":1500}""")
        FileStorage.getDurationFile(true, "old", "0").writeText("1500\n")
        FileStorage.getVideoFile(true, "old", "0").writeText("frames")
        SdkContext.getSessionUploader().scanCachedSessions()
        // The cached session's directory disappears once its upload has finished.
        waitFor { !FileStorage.getSessionDir(false, false, "old").exists() }
        val upload = server.await("rec/record/mobile/").single()
        assertEquals("frames", upload.parts["video_data"])
        // The trailing newline is dropped, so "1500\n" is sent as "1500".
        assertEquals("1500", upload.query["duration"])
        val record = JSONObject(upload.parts["record_data"]!!)
        // timeClose is start plus duration: 1000000 + 1500 = 1001500, and both values are
        // formatted by TimeFormat.
        assertEquals(TimeFormat.format(1000000), record.getString("timeStart"))
        assertEquals(TimeFormat.format(1001500), record.getString("timeClose"))
        // The cached events are sent in a separate events request.
        assertEquals("cached", JSONArray(server.await("rec/events/mobile/").single().body).getJSONObject(0).getString("name"))
    }

    /**
     * Writes the same recording, duration and video files as above, but with no newline and no
     * events.
     */
    private fun writeRecording(session: String) {
        FileStorage.getRecordingFile(true, session, "0").writeText("""{"session_start":1000000,"session_duration":1500}""")
        FileStorage.getDurationFile(true, session, "0").writeText("1500")
        FileStorage.getVideoFile(true, session, "0").writeText("frames")
    }

    @Test
    fun liveRecordingUploadAnnouncesTheSessionAndLeavesTheCachedUploadAlone() {
        handshake()
        // A cached session whose upload waits for its visitor id.
        FileStorage.writeJson(sessions.sessionInfo.toJson(), FileStorage.getCheckResponseFile(true, "old"))
        writeRecording("old")
        SdkContext.getSessionUploader().scanCachedSessions()
        writeRecording(sessions.sessionKey)
        // With this flag set, the live upload also sends the update request whose body is checked
        // below.
        SettingsStore.isReferrerUpdateForce = true
        SdkContext.getUploadManager().uploadRecording(sessions.sessionKey, false, "0")
        waitFor { !FileStorage.getVideoFile(false, sessions.sessionKey, "0").exists() }
        // The cached session's video is still in place, so the live upload left it alone.
        assertTrue(FileStorage.getVideoFile(false, "old", "0").exists())
        assertEquals("key", JSONObject(server.await("rec/update/").single().body).getString("key"))
    }

    @Test
    fun cachedSessionWithoutVideoSendsOnlyItsEvents() {
        FileStorage.writeEvents(FileStorage.sessionFolder(true, "old", "0"), listOf(Event("cached", null)))
        FileStorage.getRecordingFile(true, "old", "0").writeText("""{"session_start":1000000,"session_duration":1500}""")
        FileStorage.getDurationFile(true, "old", "0").writeText("1500\n")
        SdkContext.getSessionUploader().scanCachedSessions()
        waitFor { !FileStorage.getSessionDir(false, false, "old").exists() }
        // With no video file, the cached session sends only check, init and events requests, in
        // that order, and no record upload.
        assertEquals(listOf("rec/check/mobile/", "rec/init/mobile/", "rec/events/mobile/"), server.received.map { it.path })
    }

    @Test
    fun handshakeWithFailedInitAndRefusedCheck() {
        handshake()
        // The visitor id stored for the session key must match both the session info and the init
        // request body.
        val vid = VisitorUtils().getVisitorId(sessions.sessionKey)!!
        assertEquals(vid, sessions.sessionInfo.vid)
        assertEquals(vid, JSONObject(server.await("rec/init/mobile/").single().body).getString("vid"))
        // The play URL is built as server url + "play/" + session id.
        assertEquals(server.url + "play/" + sessions.currentSession.sessionId, sessions.getInitResponse("0").playUrl)
        assertTrue(sessions.isRecording)

        // A different visitor id is stored, then init is sent for index "2".
        VisitorUtils().storeVisitorId("stranger", sessions.sessionKey)
        SdkContext.getRecordingSettingsManager().sendInitRequest(false, sessions.sessionKey, "2")
        // Each poll advances the looper's clock by one second, so delayed tasks run until the
        // session index reaches 2.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)).let { sessions.sessionIndex == 2 } }

        // With an unknown key, the check is refused and recording stops.
        SettingsStore.settingKey = "unknown"
        SdkContext.getRecordingSettingsManager().sendCheckRequest(false, sessions.sessionKey)
        waitFor { !sessions.isRecording }
        // Asking for three init requests still yields two: the handshake's and the one for index
        // 2.
        assertEquals(2, server.await("rec/init/mobile/", 3, 500).size)
    }

    @Test
    fun identifyIsSentOnceAfterTheLastChange() {
        // Consent is granted before the handshake.
        SettingsStore.consent = SettingsStore.Consent(true)
        handshake()
        val identification = IdentificationManager()
        identification.setUserIdentifier("pilot-7")
        identification.setUserProperty("plan", "pro", false)
        identification.setUserProperty("country", "CZ", true)
        // Three changes are followed by one idle of one second. A single identify request then
        // carries all of them, and asking for two requests still returns one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val body = JSONObject(server.await("rec/identify/").single().body)
        assertEquals(1, server.await("rec/identify/", 2, 500).size)
        assertEquals("pilot-7", body.getString("uid"))
        assertEquals("pro", body.getJSONObject("props").getString("plan"))
        assertEquals("CZ", body.getJSONObject("props").getString("country"))
    }

    @Test
    fun eventsTrackedWithoutASessionWaitForTheNextOne() {
        // Events tracked before any session are kept, and all 101 land in the next session's file.
        repeat(101) { tracking.trackEvent("early$it") }
        sessions.startSession()
        assertEquals(101, flushedEvents().size)
    }

    @Test
    fun trackingModeGatesEventKinds() {
        sessions.startSession()
        // IGNORE_RAGE_CLICKS drops the rage click but keeps the custom event.
        SettingsStore.eventTrackingMode = EventTrackingMode.IGNORE_RAGE_CLICKS.code
        tracking.trackRageClick(RageClick("MainActivity", 5))
        tracking.trackEvent("kept")
        assertEquals(listOf("kept"), flushedEvents().map { it.name })
        SettingsStore.eventTrackingMode = EventTrackingMode.NO_TRACKING.code
        assertFalse(tracking.isModeAllowed(EventTrackingMode.IGNORE_USER_INTERACTION))
        assertTrue(tracking.isModeAllowed(EventTrackingMode.FULL_TRACKING))
    }

    @Test
    fun timedEventsAreStoppedAndCancelledById() {
        sessions.startSession()
        // startTimedEvent returns an id, and two starts give different ids.
        val takeoff = tracking.startTimedEvent("takeoff", JSONObject().put("site", "A"))!!
        val landing = tracking.startTimedEvent("landing")!!
        assertNotEquals(takeoff, landing)
        // Stopping with new properties replaces site A with B. The later stop by the same id adds
        // no second takeoff, as the two names below show.
        tracking.stopTimedCustomEvent(takeoff, JSONObject().put("site", "B"))
        tracking.stopTimedCustomEventById(takeoff)
        // Cancelling by id records landing with the reason as its value.
        tracking.cancelTimedCustomEventById(landing, "aborted")
        val events = flushedEvents()
        assertEquals(listOf("takeoff", "landing"), events.map { it.name })
        assertEquals("B", events[0].properties!!.getString("site"))
        assertTrue(events[0].duration >= 0)
        assertEquals("aborted", events[1].value)
    }

    @Test
    fun responseAdapterRejectsNotOk() {
        // The listener records outcomes in the order the responses arrive.
        val results = mutableListOf<String>()
        val adapter = ResponseAdapter(object : ResponseAdapter.ResultListener<GenericResponse> {
            override fun onSuccess(result: GenericResponse) {
                results.add("success")
            }

            override fun onError() {
                results.add("error")
            }
        })
        // Four responses are fed in turn. ok false with status 200 is an error, ok true with 200
        // is a success, 500 is an error even with ok true, and an unparseable body is an error.
        adapter.onResponse(200, GenericResponse.fromJson("""{"ok":false}"""))
        adapter.onResponse(200, GenericResponse.fromJson("""{"ok":true}"""))
        adapter.onResponse(500, GenericResponse.fromJson("""{"ok":true}"""))
        adapter.onResponse(200, GenericResponse.fromJson("not json"))
        assertEquals(listOf("error", "success", "error", "error"), results)
    }
}
