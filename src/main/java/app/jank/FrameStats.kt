/*
 * Holds one period of frame-timing results: frame counts, the janky percentage, and average
 * durations in milliseconds, with a multi-line readable text form.
 */
package app.jank

data class FrameStats(
    val renderedFrames: Int,
    val jankyFrames: Int,
    val jankyFramePercentage: Float,
    var avgRenderDuration: Float,
    var avgLayoutMeasureDuration: Float,
    var avgDrawDuration: Float,
    var avgGpuCommandsDuration: Float,
    var avgAnimationDuration: Float
) {

    override fun toString(): String {

        // Each value gets its own line. The percentage and averages use two decimals in the
        // default locale, so 2.5 prints as "2.50", or "2,50" where a comma is the decimal
        // separator.
        return buildString {
            append("frames rendered: ").append(renderedFrames).append('\n')
            append("janky frames: ").append(jankyFrames).append(" (")
                .append(String.format("%.2f", jankyFramePercentage)).append("% of all frames)\n")
            append("average render duration: ").append(String.format("%.2f", avgRenderDuration)).append(" ms\n")
            append("average layout measure duration: ").append(String.format("%.2f", avgLayoutMeasureDuration)).append(" ms\n")
            append("average draw duration: ").append(String.format("%.2f", avgDrawDuration)).append(" ms\n")
            append("average GPU commands duration: ").append(String.format("%.2f", avgGpuCommandsDuration)).append(" ms\n")
            append("average animation duration: ").append(String.format("%.2f", avgAnimationDuration)).append(" ms\n")
        }
    }
}
