/*
 * A Runnable that sends a session update through the recording settings manager; instance is one
 * shared object to post.
 */
package app.identify

import app.core.context.SdkContext

class IdentifyRunnable : Runnable {
    override fun run() = SdkContext.getRecordingSettingsManager().sendSessionUpdate()

    companion object {
        val instance = IdentifyRunnable()
    }
}
