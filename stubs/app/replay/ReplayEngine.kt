// Stand-in for the SDK's screen recorder and video renderer (SdkServices.getReplayEngine()): a
// renderer is not rebuilt here, so nothing is captured and stop() has nothing to end.
package app.replay

class ReplayEngine {
    fun stop() = Unit
}
