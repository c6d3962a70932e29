package app.gesture

import android.app.Activity
import app.core.context.SdkContext

/**
 * Gives touch capture the running session's state.
 */
class SessionHandlerProvider {
    fun getCurrentActivity(): Activity = SdkContext.getSessionManager().currentActivity
}
