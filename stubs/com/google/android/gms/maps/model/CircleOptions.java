// Stand-in for Google Play services Maps' CircleOptions (com.google.android.gms.maps.model): centre and
// radius in metres of a new circle.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng mCenter;
    double mRadius;

    public CircleOptions center(LatLng center) { mCenter = center; return this; }
    public CircleOptions radius(double radius) { mRadius = radius; return this; }
    public CircleOptions fillColor(int color) { return this; }
    public CircleOptions strokeWidth(float width) { return this; }
    public CircleOptions strokeColor(int color) { return this; }
}
