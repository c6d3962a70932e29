// Stand-in for the SDK's recording-session manager, which turns a session's captured frames into
// its video: with no renderer here, each rendering request reports failure, so the cached
// session goes on without its video, and closing a recording has nothing to close.
package app.replay

import app.core.context.SdkContext

class RecordingSessionManager {
    fun processRecording(sessionName: String, cachedSession: Boolean, recordingOrder: Int) {
        SdkContext.getSessionUploader().onRenderingFinished(false)
    }

    fun closeRecording(crash: Boolean, sessionKey: String, closeSession: Boolean) = Unit
}
