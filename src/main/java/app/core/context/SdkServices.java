/*
 * Holds a single ReplayEngine, created when the class first loads, and returned by every
 * getReplayEngine call.
 */
package app.core.context;

import app.replay.ReplayEngine;

public final class SdkServices {
    private static final ReplayEngine replayEngine = new ReplayEngine();

    private SdkServices() {
    }

    public static ReplayEngine getReplayEngine() {
        return replayEngine;
    }
}
