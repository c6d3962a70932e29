// Stand-in for Google Play services Maps' Polyline (com.google.android.gms.maps.model): a line on
// the map, kept in its GoogleMap's list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mMapPolylines;
    private final List<LatLng> mPoints;
    private boolean mVisible;

    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        mMapPolylines = mapPolylines;
        mPoints = new ArrayList<>(options.mPoints);
        mVisible = options.mVisible;
    }

    public List<LatLng> getPoints() { return new ArrayList<>(mPoints); }
    public boolean isVisible() { return mVisible; }
    public void setVisible(boolean visible) { mVisible = visible; }
    public void remove() { mMapPolylines.remove(this); }
}
