// Stand-in for Google Play services Maps' stroke pattern items (com.google.android.gms.maps.model):
// a dash or a gap of a stroke, which this stand-in doesn't draw.
package com.google.android.gms.maps.model;

public class PatternItem {
}
