/*
 * Tracks which of four planner notices are active and picks the single message to show. Each
 * setter flips its own flag independently. shouldBeVisible reports whether any flag is on, and
 * getNotificationText returns the message with the highest priority.
 */
package com.brivirex.calnemex.ui.preflight;

import android.content.Context;

import com.calnemex.R;
import com.brivirex.calnemex.data.SafeFlightLibSingleton;

public class PlannerNotificationManager
{
    /**
     * The resource strings are read once in the constructor, whereas the out-of-area text is
     * fetched from the shared config on each call.
     */
    private String ZOOM_NOTIFICATION_TEXT;

    private String BIG_POLYGON_TEXT;
    private String INSIDE_TFR_TEXT;


    private boolean mZoomVisible;
    private boolean mPolygonVisible;
    private boolean mTfrVisible;
    private boolean mNotInUSA;

    public PlannerNotificationManager(Context context)
    {
        ZOOM_NOTIFICATION_TEXT = context.getResources().getString(R.string.zoom_in_4_quote);

        BIG_POLYGON_TEXT = context.getResources().getString(R.string.area_too_big);

        INSIDE_TFR_TEXT = context.getResources().getString(R.string.inside_tfr);
    }

    public boolean shouldBeVisible()
    {
        return mZoomVisible || mPolygonVisible || mTfrVisible || mNotInUSA;
    }

    /**
     * Priority runs zoom, then out-of-area, then TFR, then large polygon. With zoom and TFR both
     * on, the zoom text wins. With no flag on, the result is an empty string.
     */
    public String getNotificationText()
    {
        String notificationText = "";

        if (mZoomVisible) {
            notificationText = ZOOM_NOTIFICATION_TEXT;
        }
        else if (mNotInUSA) {
            notificationText = SafeFlightLibSingleton.getInstance().safetyConfig.getOutsideAreaOfAvailabilityNotificationText();
        }
        else if (mTfrVisible) {
            notificationText = INSIDE_TFR_TEXT;
        }
        else if (mPolygonVisible) {
            notificationText = BIG_POLYGON_TEXT;
        }

        return notificationText;
    }

    public void setZoomNotificationEnabled(boolean enabled) {
        mZoomVisible = enabled;
    }

    public void setBigPolygonEnabled(boolean enabled) {
        mPolygonVisible = enabled;
    }

    public void setTfrNotificationEnabled(boolean enabled) {
        mTfrVisible = enabled;
    }

    public void setNotInUSANotificationEnabled(boolean enabled) {
        mNotInUSA = enabled;
    }
}
