package app.image.files

/**
 * Whether the server lets the rendering mode be switched, as the last check response said.
 */
object RenderingModeGuard {
    var canSwitchRenderingMode = true
        private set

    fun enforceRenderingMode(canSwitch: Boolean) {
        canSwitchRenderingMode = canSwitch
    }
}
