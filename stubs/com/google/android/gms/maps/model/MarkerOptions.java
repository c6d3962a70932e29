// Stand-in for Google Play services Maps' MarkerOptions (com.google.android.gms.maps.model): how a
// new marker looks.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng mPosition;
    BitmapDescriptor mIcon;
    boolean mDraggable;

    public MarkerOptions position(LatLng position) { mPosition = position; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { mIcon = icon; return this; }
    public MarkerOptions alpha(float alpha) { return this; }
    public MarkerOptions draggable(boolean draggable) { mDraggable = draggable; return this; }
    public MarkerOptions anchor(float u, float v) { return this; }
}
