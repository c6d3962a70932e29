// Stand-in for Google Play services Maps' PolylineOptions (com.google.android.gms.maps.model): the
// points and visibility of a new polyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> mPoints = new ArrayList<>();
    boolean mVisible = true;

    public PolylineOptions add(LatLng point) { mPoints.add(point); return this; }
    public PolylineOptions addAll(Iterable<LatLng> points) { for (LatLng p : points) mPoints.add(p); return this; }
    public PolylineOptions color(int color) { return this; }
    public PolylineOptions visible(boolean visible) { mVisible = visible; return this; }
    public PolylineOptions width(float width) { return this; }
    public PolylineOptions startCap(RoundCap cap) { return this; }
    public PolylineOptions endCap(RoundCap cap) { return this; }
    public PolylineOptions jointType(int jointType) { return this; }
    public PolylineOptions pattern(List<PatternItem> pattern) { return this; }
}
