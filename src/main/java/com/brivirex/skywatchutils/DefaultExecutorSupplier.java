/*
 * Holds two background thread pools and a main-thread executor, built once when the enum's single
 * instance is created, for callers to submit work to.
 */
package com.brivirex.skywatchutils;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public enum DefaultExecutorSupplier
{
    INSTANCE;

    private final ThreadPoolExecutor mForBackgroundTasks;
    private final ThreadPoolExecutor mForLightWeightBackgroundTasks;
    private final Executor mMainThreadExecutor;

    DefaultExecutorSupplier()
    {
        int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

        final ThreadFactory backgroundPriorityThreadFactory = new PriorityThreadFactory(
                Process.THREAD_PRIORITY_BACKGROUND);

        // A SynchronousQueue holds no tasks, so each submit either goes to an idle thread or
        // starts a new one. On four cores, 8 core threads stay alive and extra threads exit after
        // 60 seconds idle. The maximum of Integer.MAX_VALUE means no task is rejected for lack of
        // capacity.
        mForBackgroundTasks = new ThreadPoolExecutor(NUMBER_OF_CORES * 2,
                Integer.MAX_VALUE,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                backgroundPriorityThreadFactory);

        // Set up the same way and with the same thread factory as the other pool; work sent to the
        // two pools runs on separate threads.
        mForLightWeightBackgroundTasks = new ThreadPoolExecutor(NUMBER_OF_CORES * 2,
                Integer.MAX_VALUE,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                backgroundPriorityThreadFactory);

        mMainThreadExecutor = new MainThreadExecutor();
    }

    public ThreadPoolExecutor forBackgroundTasks() {
        return mForBackgroundTasks;
    }

    public ThreadPoolExecutor forLightWeightBackgroundTasks() {
        return mForLightWeightBackgroundTasks;
    }

    public Executor forMainThreadTasks()
    {
        return mMainThreadExecutor;
    }
}
