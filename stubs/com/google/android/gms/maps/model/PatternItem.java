// Stand-in for Google Play services Maps' stroke pattern items (com.google.android.gms.maps.model):
// a dash or a gap of a length in pixels.
package com.google.android.gms.maps.model;

public class PatternItem {
    final float mLength;

    PatternItem(float length) {
        mLength = length;
    }
}
