/*
 * Keeps the user's chosen country in a process-wide singleton. When the country changes, it
 * records it as a Firebase Analytics user property, refreshes remote config and relaunches the app
 * from the given activity. The choice lives only in memory, so after the relaunch get returns null
 * until set is called again.
 */
package ai.galmevel.droneinsurance.utils

import android.app.Activity
import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.brivirex.skywatchutils.DebugLog
import com.brivirex.skywatchutils.DefaultExecutorSupplier

private val COUNTRY_SETTINGS_TAG = CountrySettings::class.java.simpleName

private const val selectedCountryFirebaseAnalyticsKey = "selectedCountry"

class CountrySettings private constructor(val context: Context)  {
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    private var selectedCountry: Country? = null

    companion object: SingletonHolder<CountrySettings, Context>(::CountrySettings)

    fun set(country: Country, activity: Activity?) {
        /**
         * Selecting the current country again is a no-op, so no refetch or restart happens.
         */
        if (country == selectedCountry) {
            return
        }

        selectedCountry = country

        /**
         * fetchCloudValues only starts asynchronous work, so the restart after the one-second
         * pause does not wait for the fetch to complete.
         */
        DefaultExecutorSupplier.INSTANCE.forLightWeightBackgroundTasks().submit(Runnable {
            DebugLog.write(COUNTRY_SETTINGS_TAG, "Setting country ${country.description}")
            firebaseAnalytics.setUserProperty(selectedCountryFirebaseAnalyticsKey, country.description)

            RemoteConfigValues.getInstance(context).fetchCloudValues()

            Thread.sleep(1000)
            restartApplication(activity)
        })
    }

    fun initializeCountryProperty() {
        firebaseAnalytics.setUserProperty(selectedCountryFirebaseAnalyticsKey, Country.CountryNotSet.description)
    }

    fun get(): Country? {
        return selectedCountry
    }

    private fun restartApplication(activity: Activity?)
    {
        // With a null activity nothing restarts, yet the country and the analytics property are
        // still updated.
        if (activity != null) {
            val packageManager = activity.packageManager
            val intent = packageManager.getLaunchIntentForPackage(activity.packageName)
            activity.finishAffinity()
            activity.startActivity(intent)
            System.exit(0)
        }
    }
}
