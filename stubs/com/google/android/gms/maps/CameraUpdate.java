// Stand-in for Google Play services Maps' CameraUpdate (com.google.android.gms.maps): a camera move
// to a position, to a zoom, or to fit a box with a padding in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final CameraPosition mPosition;
    final Float mZoom;
    final LatLngBounds mBounds;
    final int mPadding;

    CameraUpdate(CameraPosition position, Float zoom, LatLngBounds bounds, int padding) {
        mPosition = position;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }
}
