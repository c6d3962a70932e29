/*
 * Checks each drone state snapshot against altitude, distance-from-take-off and flight-zone
 * limits, and returns a red warning for each limit exceeded. A SafetyAlerts supplies the limits
 * and enable flags. One constructor sets a circular zone and the other a polygon, and
 * mCircularBoundary fixes which test isDangerousLocation uses. Distance warnings can only appear
 * after setTakeOffPoint has been given a non-null point. The altitude and distance limits are
 * static, so all instances share them.
 */
package com.brivirex.safety_library.InFlightSafety;

import android.content.res.Resources;
import android.location.Location;

import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.GeoUtils;
import com.brivirex.safety_library.GeoSpatialSafety.infrastructure.LatLng;
import com.brivirex.safety_library.R;
import com.brivirex.safety_library.Warning;
import com.brivirex.skywatchutils.DebugLog;
import com.brivirex.skywatchutils.StaticResourceContext;

import java.util.ArrayList;
import java.util.List;

public class InFlightSafety {
    public static final String DRONE_ALTERED_INTENT = "safety_library.custom.intent.DRONE_ALTERED";
    public static final String DRONE_STATE_KEY = "InFlightSafetyState";

    /**
     * A battery percentage at or below this counts as dangerous: 30 returns true from
     * isDangerousBattery and 31 returns false.
     */
    private static final int DANGEROUS_BATTERY = 30;
    /**
     * Each constructor overwrites these two limits. The most recently built instance therefore
     * sets them for every instance and for the static isDangerousAltitude.
     */
    private static float DANGEROUS_DISTANCE = 100;
    private static float DANGEROUS_ALTITUDE = 40;
    private ArrayList<Location> mFlightZonePolygon;
    private Location mFlightZoneCenter;
    private float mFlightZoneRadius;
    private final boolean mCircularBoundary;
    private final static String TAG = "GalmeVel";
    private SafetyAlerts mAlerts;

    private Location mTakeOffPoint = null;

    public InFlightSafety(
            Location FlightZoneCenter,
            float FlightZoneRadius,
            SafetyAlerts alerts) {
        mFlightZoneCenter = FlightZoneCenter;
        mFlightZoneRadius = FlightZoneRadius;
        mAlerts = alerts;

        DANGEROUS_ALTITUDE = alerts.getAlertHeight();
        DANGEROUS_DISTANCE = alerts.getAlertDistance();

        this.mCircularBoundary = true;

    }

    /**
     * The bounds list is kept by reference. The circle center and radius stay unset but are never
     * read, because mCircularBoundary is false.
     */
    public InFlightSafety(
            ArrayList<Location> bounds,
            SafetyAlerts alerts) {
        this.mFlightZonePolygon = bounds;
        this.mAlerts = alerts;

        DANGEROUS_ALTITUDE = alerts.getAlertHeight();
        DANGEROUS_DISTANCE = alerts.getAlertDistance();

        this.mCircularBoundary = false;
    }

    public void setTakeOffPoint(Location takeOffPoint){
        this.mTakeOffPoint = takeOffPoint;
    }

    /**
     * Runs the checks in a fixed order: altitude, then distance, then bounds. The list holds at
     * most three warnings in that order, and each needs both its limit exceeded and its flag
     * enabled. The same string is passed for both warning texts.
     */
    public List<Warning> findWarnings(DroneStateStruct currentDroneZoneState) {
        Resources res = StaticResourceContext.getStaticResources();
        List<Warning> inFlightWarningList = new ArrayList<>();

        // An altitude of exactly 0 skips the altitude check. With a limit of 40, an altitude of 40
        // gives no warning and 40.5 gives one.
        if (currentDroneZoneState.altitude != 0)
        {
            if (isDangerousAltitude(currentDroneZoneState.altitude) && mAlerts.isHeightEnabled()) {
                String warningText = res.getString(R.string.altitude_warning);
                inFlightWarningList.add(new Warning(
                        warningText,
                        warningText,
                        Warning.WarningType.ALTITUDE,
                        Warning.WarningSeverity.RED));
            }
        }
        // A NaN latitude or longitude skips both the distance and the bounds checks.
        if (!Double.isNaN(currentDroneZoneState.latitude) && !Double.isNaN(currentDroneZoneState.longitude)) {
            LatLng currentLocation = new LatLng(currentDroneZoneState.latitude, currentDroneZoneState.longitude);
            if (mTakeOffPoint != null) {
                if (isDangerousDistance(currentLocation.distanceTo(mTakeOffPoint)) && mAlerts.isDistanceEnabled()) {
                    String warningText = res.getString(R.string.distance_warning);
                    inFlightWarningList.add(new Warning(
                            warningText,
                            warningText,
                            Warning.WarningType.DISTANCE,
                            Warning.WarningSeverity.RED));
                }
            }

            if (isDangerousLocation(currentLocation) && mAlerts.isBoundsEnabled()) {
                String warningText = res.getString(R.string.out_of_bounds_warning);
                inFlightWarningList.add(new Warning(
                        warningText,
                        warningText,
                        Warning.WarningType.OUT_OF_BOUNDS,
                        Warning.WarningSeverity.RED));
            }
        }

        // createNotification runs only when at least one warning was found.
        if (!inFlightWarningList.isEmpty()) {
            createNotification(inFlightWarningList, currentDroneZoneState);
        }
        return inFlightWarningList;
    }

    public static boolean isDangerousAltitude(double altitude) {
        return altitude > DANGEROUS_ALTITUDE;
    }

    /**
     * For a circle, a point counts as outside only when it is strictly farther than the radius
     * from the center, so a point on the edge is inside. For a polygon, it is outside when
     * GeoUtils.contains returns false.
     */
    private boolean isDangerousLocation(Location location) {
        if (mCircularBoundary) {
            return location.distanceTo(mFlightZoneCenter) > mFlightZoneRadius;
        } else {
            boolean contains;
            try {
                contains = GeoUtils.contains(mFlightZonePolygon, location);
            } catch (GeoUtils.InvalidPolygonException e) {
                DebugLog.write(TAG, "Couldn't assess polygon containment", e);
                // An invalid polygon counts as out of bounds, so the bounds warning is still
                // raised.
                return true;
            }
            return !contains;
        }
    }

    /**
     * The comparison is strictly greater: with a limit of 100, a distance of 100 passes and 100.1
     * warns.
     */
    private boolean isDangerousDistance(double distance) {
        return distance > DANGEROUS_DISTANCE;
    }

    public static boolean isDangerousBattery(int battery) {
        return battery <= DANGEROUS_BATTERY;
    }

    private void createNotification(List<Warning> warningList, DroneStateStruct currentDroneZoneState) {
        DebugLog.write(TAG, "inside createNotification");
    }
}
