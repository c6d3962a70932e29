// Stand-in for Google Play services Maps' RoundCap (com.google.android.gms.maps.model): a round end of a polyline.
package com.google.android.gms.maps.model;

public final class RoundCap {
}
