// Stand-in for Google Play services Maps' Gap (com.google.android.gms.maps.model): a gap of a stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) {
    }
}
