// Stand-in for Google Play services Maps' JointType (com.google.android.gms.maps.model): how stroke
// segments join.
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int ROUND = 2;
}
