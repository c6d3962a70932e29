// Stand-in for Google Play services Maps' Marker (com.google.android.gms.maps.model): a marker on
// the map, kept in its GoogleMap's list until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private final boolean mDraggable;
    private boolean mVisible = true;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mMapMarkers = mapMarkers;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mDraggable = options.mDraggable;
    }

    public LatLng getPosition() { return mPosition; }
    public void setPosition(LatLng position) { mPosition = position; }
    public void setIcon(BitmapDescriptor icon) { mIcon = icon; }
    public void setAlpha(float alpha) { }
    public boolean isDraggable() { return mDraggable; }
    public boolean isVisible() { return mVisible; }
    public void setVisible(boolean visible) { mVisible = visible; }
    public void remove() { mMapMarkers.remove(this); }
}
