/*
 * Thread factory whose threads set their own Android priority before running the task.
 */
package com.brivirex.skywatchutils;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Creates threads that run at the given Android thread priority.
 */
public class PriorityThreadFactory implements ThreadFactory {

    private final int mThreadPriority;

    public PriorityThreadFactory(int threadPriority) {
        mThreadPriority = threadPriority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(() -> {
            // Set inside the new thread because Process.setThreadPriority with one argument
            // applies to the calling thread.
            Process.setThreadPriority(mThreadPriority);
            runnable.run();
        });
    }
}
