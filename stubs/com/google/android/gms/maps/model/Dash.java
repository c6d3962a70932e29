// Stand-in for Google Play services Maps' Dash (com.google.android.gms.maps.model): a dash of a stroke pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
    }
}
