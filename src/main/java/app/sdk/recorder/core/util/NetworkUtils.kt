/*
 * Checks the active network's transports through ConnectivityManager, taken from the SDK context.
 */
package app.sdk.recorder.core.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.core.context.SdkContext

object NetworkUtils {
    fun isWifiConnected(): Boolean {
        val manager = SdkContext.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives false when there is no active network or no capabilities, as well as when the
        // transport is not Wi-Fi.
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }
}
