/*
 * Checks that the insurance countdown, started for a 30-day span with 86,400 seconds left, puts
 * about one day's worth of progress on a horizontal progress bar.
 */
package com.brivirex.calnemex;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivirex.calnemex.data.manager.insurance.OnScreenInsuranceTimerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnScreenInsuranceTimerManagerTest {
    /** A 30-day policy with one day left counts down from that day. */
    @Test
    public void longPolicyShowsRemainingTime() {
        Application app = RuntimeEnvironment.getApplication();
        ProgressBar progressBar = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal);
        // onFinish is overridden with an empty body, so the countdown ending has no effect in this
        // test.
        OnScreenInsuranceTimerManager timer = new OnScreenInsuranceTimerManager(new TextView(app), progressBar) {
            @Override
            protected void onFinish() {
            }
        };
        timer.start(30 * 86400, 86400, 1.0, true);
        MapTestHost.waitUntil(() -> progressBar.getProgress() > 0);
        timer.stop();
        // The delta of 5 lets the value differ slightly from 86400, since the timer keeps running
        // between start and the read.
        assertEquals(86400, progressBar.getProgress(), 5);
    }
}
