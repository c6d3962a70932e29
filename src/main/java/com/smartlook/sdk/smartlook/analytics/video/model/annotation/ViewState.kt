/*
 * Start and stop of a screen, which AppStateInfo pairs up to time it.
 */
package com.smartlook.sdk.smartlook.analytics.video.model.annotation

enum class ViewState {
    START,
    STOP
}
