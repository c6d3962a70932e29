/*
 * Holds one process-wide instance through its single enum constant. Its init sets up the shared
 * server communicator and the weather API with the given context, URLs and key. It then stores the
 * currency symbol, safety config and length unit for other code to read. Until init runs,
 * currencySymbol and safetyConfig are null and unitLength is miles.
 */
package com.brivirex.calnemex.data;

import android.content.Context;

import com.brivirex.safety_library.utils.SafetyConfig;
import com.brivirex.galmevel_server_communication.CommunicatorSingleton;
import com.brivirex.galmevel_server_communication.WeatherApiSingleton;
import com.brivirex.skywatchutils.DebugLog;
import com.brivirex.skywatchutils.StaticResourceContext;

import io.reactivex.annotations.Nullable;

public enum SafeFlightLibSingleton {
    INSTANCE; // Defining all enum elements

    private static final String TAG = "SafeFlightLibSingleton";

    @Nullable public String currencySymbol = null;
    @Nullable public String unitLength = "miles";
    @Nullable public SafetyConfig safetyConfig = null;

    private Context mContext;

    public static SafeFlightLibSingleton getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String flightAnalyzerBaseUrl, String currencySymbol, String weatherApiKey, SafetyConfig safetyConfig, String unitLength) {
        DebugLog.write(TAG, "Init SafeFlightLib");
        mContext = context;
        StaticResourceContext.setContext(mContext);

        // safetyConfig must be non-null here, because its hazard server URL is read before the
        // field is assigned.
        CommunicatorSingleton.getCommunicator().init(mContext, flightAnalyzerBaseUrl, safetyConfig.getHazardServerBaseUrl());
        WeatherApiSingleton.getWeatherApiSingleton().init(mContext, weatherApiKey);

        this.currencySymbol = currencySymbol;
        this.safetyConfig = safetyConfig;
        this.unitLength = unitLength;
    }
}
