// Stand-in for Google Play services Maps' UiSettings (com.google.android.gms.maps): the map's
// on-screen controls and gestures, which this stand-in doesn't show.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
