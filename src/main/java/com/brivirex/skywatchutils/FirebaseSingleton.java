package com.brivirex.skywatchutils;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.atomic.AtomicBoolean;

public enum FirebaseSingleton
{
    INSTANCE;

    private FirebaseAnalytics mFirebaseAnalytics;
    private AtomicBoolean mInitialized = new AtomicBoolean(false);
    private boolean mLoggingEnabled;

    public synchronized void init(Context context, boolean enableLogging)
    {
        // getAndSet lets only the first call take effect. Later calls cannot switch logging on or
        // off. Both methods are synchronized, so logEvent never sees the flag set before the
        // instance is assigned.
        if(!mInitialized.getAndSet(true)) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mLoggingEnabled = enableLogging;
        }
    }

    public static FirebaseSingleton getFirebase()
    {
        return INSTANCE;
    }

    public synchronized void logEvent(FirebaseLogEvent eventName, Pair<String, String>... eventParameters)
    {
        // Events logged before init are dropped silently.
        if(!mInitialized.get())
        {
            return;
        }
        if(mLoggingEnabled) {
            final Bundle params = new Bundle();
            for (Pair<String, String> eventParameter : eventParameters) {
                // If a key repeats, the last value wins.
                params.putString(eventParameter.first, eventParameter.second);
            }
            mFirebaseAnalytics.logEvent(eventName.toString(), params);
        }
    }
}
