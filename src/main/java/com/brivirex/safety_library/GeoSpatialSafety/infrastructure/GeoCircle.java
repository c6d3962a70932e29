/*
 * Models a circle on the earth as a center Location and a radius in meters, and answers
 * containment and near-equality against another circle using the center-to-center distance from
 * Location.distanceTo. The center is fixed at construction and only the radius can change.
 */
package com.brivirex.safety_library.GeoSpatialSafety.infrastructure;

import android.location.Location;

import com.brivirex.skywatchutils.DebugLog;

public class GeoCircle {
    private static final String TAG = "GeoCircle";
    private final Location mCenter;
    private double mRadiusMeters;

    public GeoCircle(Location center, double radiusMeters) {
        mCenter = center;
        mRadiusMeters = radiusMeters;
    }

    /**
     * Holds only when the whole circle lies strictly inside the other. With radius 100, centers 50
     * m apart and a containing radius of 160, 100 + 50 < 160 is true; with a containing radius of
     * 150 it is false.
     */
    public boolean containedIn(GeoCircle containingCircle) {
        double radiusDistance = containingCircle.mCenter.distanceTo(mCenter);
        DebugLog.write(TAG, String.format("Distance: %f, location %f %f", radiusDistance,
                containingCircle.getCenter().getLatitude(), containingCircle.getCenter().getLongitude()));
        return mRadiusMeters + radiusDistance < containingCircle.mRadiusMeters;
    }

    public boolean equals(GeoCircle anotherCircle) {
        // Both the center distance and the radius difference may be at most 1e-5 m.
        double equalityMargin = Math.pow(10, -5);

        if (anotherCircle.mCenter.distanceTo(mCenter) > equalityMargin) {
            return false;
        }
        return !(Math.abs(anotherCircle.mRadiusMeters - mRadiusMeters) > equalityMargin);
    }

    /**
     * Same test as containedIn but with <=, so touching from inside counts: radius 100, offset 50
     * and containing radius 150 gives true here.
     */
    public boolean containedInOrEqual(GeoCircle containingCircle) {
        double radiusDistance = containingCircle.mCenter.distanceTo(mCenter);
        DebugLog.write(TAG, String.format("Distance: %f, location %f %f", radiusDistance,
                containingCircle.getCenter().getLatitude(), containingCircle.getCenter().getLongitude()));
        return mRadiusMeters + radiusDistance <= containingCircle.mRadiusMeters;
    }

    @Override
    public String toString() {
        return String.format("Center (%f, %f), radius: %f",
                mCenter.getLatitude(), mCenter.getLongitude(), mRadiusMeters);
    }

    public Location getCenter() {
        return mCenter;
    }

    public double getRadiusMeters() {
        return mRadiusMeters;
    }

    public void setRadius(double radiusMeters) {
        mRadiusMeters = radiusMeters;
    }
}
