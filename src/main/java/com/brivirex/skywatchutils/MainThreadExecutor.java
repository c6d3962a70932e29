/*
 * Posts each task to the main thread's queue, so execute returns at once, even when it is called
 * on the main thread.
 */
package com.brivirex.skywatchutils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs each task on the main looper.
 */
public class MainThreadExecutor implements Executor {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
