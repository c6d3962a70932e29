/*
 * Sends a named event to React Native through the event bridge only when the bridge's React
 * instance manager has a current context. Otherwise it logs and drops the event, so events emitted
 * before React has started are lost rather than queued.
 */
package ai.galmevel.droneinsurance.utils

import android.app.Activity
import com.facebook.react.bridge.WritableMap
import com.brivirex.skywatchutils.DebugLog
import net.mischneider.MSREventBridgeInstanceManagerProvider
import net.mischneider.MSREventBridgeModule

private const val TAG = "SafeEmitEventForActivity"
fun safeEmitEventForActivity(
    activity: Activity,
    msREventBridgeInstanceManagerProvider: MSREventBridgeInstanceManagerProvider,
    eventName: String,
    eventInfoMap: WritableMap
){
    if (msREventBridgeInstanceManagerProvider.eventBridgeReactInstanceManager.currentReactContext == null) {
        DebugLog.write(TAG, "Couldn't send event $eventName, current react context is null")
        return
    }

    MSREventBridgeModule.emitEventForActivity(activity, msREventBridgeInstanceManagerProvider, eventName, eventInfoMap)
}
