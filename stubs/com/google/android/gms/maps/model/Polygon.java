// Stand-in for Google Play services Maps' Polygon (com.google.android.gms.maps.model): a polygon on
// the map, kept in its GoogleMap's list until removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> mMapPolygons;
    private List<LatLng> mPoints;
    private int mFillColor;
    private boolean mVisible = true;

    public Polygon(PolygonOptions options, List<Polygon> mapPolygons) {
        mMapPolygons = mapPolygons;
        mPoints = new ArrayList<>(options.mPoints);
        mFillColor = options.mFillColor;
    }

    public List<LatLng> getPoints() { return new ArrayList<>(mPoints); }
    public void setPoints(List<LatLng> points) { mPoints = new ArrayList<>(points); }
    public int getFillColor() { return mFillColor; }
    public void setFillColor(int color) { mFillColor = color; }
    public boolean isVisible() { return mVisible; }
    public void setVisible(boolean visible) { mVisible = visible; }
    public void remove() { mMapPolygons.remove(this); }
}
