/*
 * Callback that receives dashboard links once a session or a visitor is ready.
 */
package com.smartlook.sdk.smartlook

interface IntegrationListener {
    fun onSessionReady(dashboardSessionUrl: String)
    fun onVisitorReady(dashboardVisitorUrl: String)
}
