// Stand-in for Google Play services Maps' Circle (com.google.android.gms.maps.model): a circle on
// the map, kept in its GoogleMap's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> mMapCircles;
    private final LatLng mCenter;
    private final double mRadius;

    public Circle(CircleOptions options, List<Circle> mapCircles) {
        mMapCircles = mapCircles;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
    }

    public LatLng getCenter() { return mCenter; }
    public double getRadius() { return mRadius; }
    public void remove() { mMapCircles.remove(this); }
}
