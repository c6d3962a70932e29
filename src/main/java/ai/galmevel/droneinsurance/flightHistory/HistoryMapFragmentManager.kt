/*
 * Connects the native history map fragment to React Native under the view name in REACT_CLASS.
 * When setCallbackToFragment is called, it registers a callback on the existing fragment. Each
 * analyzed-area quote from that callback becomes a "historyMapAnalyzedArea" event, with the price
 * carried as a string.
 */
package ai.galmevel.droneinsurance.flightHistory

import ai.galmevel.droneinsurance.MainApplication
import ai.galmevel.droneinsurance.common.BaseFragmentManager
import ai.galmevel.droneinsurance.utils.safeEmitEventForActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ThemedReactContext
import com.brivirex.calnemex.ui.historyMap.HistoryMapFragment
import com.brivirex.skywatchutils.DebugLog

const val REACT_CLASS = "HistoryMapFragmentView"
private val MANAGER_TAG = HistoryMapFragmentManager::class.java.simpleName

class HistoryMapFragmentManager :
    BaseFragmentManager<HistoryMapFragment>() {

    override fun createInstance(): HistoryMapFragment {
        return HistoryMapFragment()
    }

    /**
     * If the fragment does not exist yet, this only logs, so it must be called after the base
     * class holds a fragment.
     */
    override fun setCallbackToFragment(context: ThemedReactContext) {
        val fragment = fragment
        if (fragment == null) {
            DebugLog.write(MANAGER_TAG, "Can't set callbacks, fragment null")
            return
        }

        fragment.setAreaAnalyzedCallback{quotePrice ->
            sendReactNativeQuote(context, quotePrice)
        }
    }

    fun sendReactNativeQuote(context: ReactContext, quotePrice: Double) {
        val fragment = fragment?: run {
            DebugLog.write(MANAGER_TAG, "Can't call react native, fragment null")
            return
        }

        // The application comes from the React context, so no current activity is needed.
        val mainApplication = context.applicationContext as MainApplication
        val eventInfoMap = Arguments.createMap();
        // The price goes out as the text of the Double, so 12.5 becomes "12.5" and 40 becomes
        // "40.0", not a number.
        eventInfoMap.putString("quotePrice", quotePrice.toString())

        safeEmitEventForActivity(fragment.activity, mainApplication, "historyMapAnalyzedArea", eventInfoMap)
    }

    override fun getName(): String {
        return REACT_CLASS;
    }
}
