/*
 * Shows an insurance countdown in a TextView and ProgressBar. A single-thread scheduler samples
 * the remaining time every five seconds and posts view updates to the main thread. start derives a
 * start timestamp from total and remaining seconds and replaces any earlier scheduler. It keeps
 * sampling until the remaining time reaches zero, then stops and calls the subclass's onFinish.
 * stop shuts the current scheduler down and resets the views.
 */
package com.brivirex.calnemex.data.manager.insurance;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivirex.skywatchutils.DefaultExecutorSupplier;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class OnScreenInsuranceTimerManager {

    private TextView mTextView;
    private ProgressBar mProgressBar;

    /**
     * Replaced on each start; the executor made here is only ever shut down.
     */
    private ScheduledExecutorService mExecutor = new ScheduledThreadPoolExecutor(1);

    private static final int TIME_REMAINING_SAMPLE_INTERVAL = 5;

    public OnScreenInsuranceTimerManager(TextView textView, ProgressBar progressBar) {
        mTextView = textView;
        mProgressBar = progressBar;
    }

    /**
     * Example: total 3600 and remaining 1800 place the start timestamp 1,800,000 ms in the past,
     * so the first sample shows 1800 seconds, or 30 minutes.
     */
    public synchronized void start(final int totalInsuranceTimeSeconds, int remainingInsuranceTimeSecondsOnStart, final double coverageLimitMillionDollars, final boolean insuranceIsOnDemand) {
        if (mExecutor != null) {
            mExecutor.shutdown();
        }
        // The local copy is what each sample later compares against mExecutor.
        final ScheduledExecutorService executor = mExecutor = new ScheduledThreadPoolExecutor(1 /*poolSize*/);

        final long insuranceStartTimeStamp = getInsuranceStartTimestamp(
                totalInsuranceTimeSeconds,
                remainingInsuranceTimeSecondsOnStart
        );

        DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setMax(totalInsuranceTimeSeconds);
            }
        });

        // An initial delay of 0 makes the first sample run at once rather than after five seconds.
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                final int remainingTimeInSeconds = getRemainingInsuranceTimeInSeconds(
                        insuranceStartTimeStamp, totalInsuranceTimeSeconds);

                if (remainingTimeInSeconds > 0) {
                    DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.VISIBLE);
                            mTextView.setVisibility(View.VISIBLE);
                            // On-demand cover counts down whole minutes, and toMinutes truncates,
                            // so 119 seconds shows 1M. Otherwise the bar stays full and the text
                            // shows the coverage limit in millions.
                            if (insuranceIsOnDemand) {
                                mProgressBar.setProgress(remainingTimeInSeconds);
                                mTextView.setText(String.format("REMAINING INSURANCE: %sM",
                                        TimeUnit.SECONDS.toMinutes(remainingTimeInSeconds)));
                            } else {
                                mProgressBar.setProgress(totalInsuranceTimeSeconds);
                                mTextView.setText(String.format("$%,.0fM COVERAGE IS ACTIVE", coverageLimitMillionDollars));
                            }
                        }
                    });
                } else {
                    // stop and onFinish run on the sampler thread, not the main thread. A sampler
                    // that a newer start replaced leaves the new countdown running.
                    synchronized (OnScreenInsuranceTimerManager.this) {
                        if (mExecutor == executor) stop();
                    }
                    onFinish();
                }
            }
        }, 0, TIME_REMAINING_SAMPLE_INTERVAL, TimeUnit.SECONDS);
    }

    /**
     * Acts only on the current mExecutor. The view reset is posted to the main thread, and the
     * views keep their visibility.
     */
    public void stop() {
        mExecutor.shutdown();
        DefaultExecutorSupplier.INSTANCE.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setMax(0);
                mProgressBar.setProgress(0);
                mTextView.setText("NO ACTIVE INSURANCE");
            }
        });
    }

    abstract protected void onFinish();

    private static long getInsuranceStartTimestamp(int totalDurationSeconds, int remainingSeconds) {
        // Backdates now by the elapsed seconds, total minus remaining, clamped at zero so a
        // remaining larger than the total starts the clock now.
        return System.currentTimeMillis() - Math.max(totalDurationSeconds - remainingSeconds, 0) * 1000L;
    }

    /**
     * Clamping at zero makes expired cover read as 0, which sends the sampler into its stop
     * branch. The division truncates, so 4,999 ms left gives 4 seconds.
     */
    private static int getRemainingInsuranceTimeInSeconds(long startTimeStamp, int totalInsuranceDurationSeconds) {
        return (int) (Math.max(0L, (totalInsuranceDurationSeconds * 1000L) +
                startTimeStamp - System.currentTimeMillis()) / 1000L);
    }
}
