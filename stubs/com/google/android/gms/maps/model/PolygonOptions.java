// Stand-in for Google Play services Maps' PolygonOptions (com.google.android.gms.maps.model): the
// outline and fill colour of a new polygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> mPoints = new ArrayList<>();
    int mFillColor;

    public PolygonOptions addAll(Iterable<LatLng> points) { for (LatLng p : points) mPoints.add(p); return this; }
    public PolygonOptions addHole(Iterable<LatLng> points) { return this; }
    public PolygonOptions fillColor(int color) { mFillColor = color; return this; }
    public PolygonOptions strokeColor(int color) { return this; }
    public PolygonOptions strokeWidth(float width) { return this; }
    public PolygonOptions strokeJointType(int jointType) { return this; }
    public PolygonOptions strokePattern(List<PatternItem> pattern) { return this; }
}
