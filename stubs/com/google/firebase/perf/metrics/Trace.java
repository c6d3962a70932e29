// Stand-in for Firebase Performance Monitoring's Trace: it logs its duration to Android's log.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private final String mName;
    private long mStartMillis;

    public Trace(String name) {
        mName = name;
    }

    public void start() {
        mStartMillis = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.i("FirebasePerformance", "trace " + mName + " " + (SystemClock.elapsedRealtime() - mStartMillis) + " ms");
    }
}
