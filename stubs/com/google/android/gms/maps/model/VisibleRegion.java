// Stand-in for Google Play services Maps' VisibleRegion (com.google.android.gms.maps.model): the
// corners of the map's view on the earth ("far" is the top edge, "near" the bottom edge).
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLng nearRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight) {
        this.farLeft = farLeft;
        this.farRight = farRight;
        this.nearRight = nearRight;
        this.latLngBounds = new LatLngBounds(nearLeft, farRight);
    }
}
