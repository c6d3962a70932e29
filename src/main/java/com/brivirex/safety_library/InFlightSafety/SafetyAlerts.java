/*
 * Holds the alert limits and per-check switches that InFlightSafety reads. Its constructors copy
 * height and distance into shared static limits, and findWarnings checks each enabled flag before
 * adding a warning.
 */
package com.brivirex.safety_library.InFlightSafety;

public class SafetyAlerts {
    private int mAlertHeight;
    private int mAlertDistance;
    private boolean mHeightEnabled;
    private boolean mDistanceEnabled;
    private boolean mBoundsEnabled;


    /**
     * Values are stored exactly as given, with no range checks, so a zero or negative limit passes
     * straight through.
     */
    public SafetyAlerts(int alertHeight, int alertDistance, boolean isHeightEnabled, boolean isDistanceEnabled, boolean isBoundsEnabled) {
        mAlertHeight = alertHeight;
        mAlertDistance = alertDistance;
        mHeightEnabled = isHeightEnabled;
        mDistanceEnabled = isDistanceEnabled;
        mBoundsEnabled = isBoundsEnabled;


    }

    public int getAlertHeight() {
        return mAlertHeight;
    }

    public int getAlertDistance() {
        return mAlertDistance;
    }

    public boolean isHeightEnabled() {
        return mHeightEnabled;
    }

    public boolean isDistanceEnabled() {
        return mDistanceEnabled;
    }

    public boolean isBoundsEnabled() {
        return mBoundsEnabled;
    }
}
