/*
 * A Location subtype built from a latitude/longitude pair or copied from another Location, whose
 * hash code is the sum of the two coordinates' Double hashes.
 */
package com.brivirex.safety_library.GeoSpatialSafety.infrastructure;

import android.location.Location;

public class LatLng extends Location {
    private final int mHashCode;

    public LatLng(double latitude, double longitude) {
        super("");
        setLatitude(latitude);
        setLongitude(longitude);

        // The hash is computed once here, so later setLatitude or setLongitude calls leave it
        // unchanged.
        mHashCode = Double.valueOf(longitude).hashCode() + Double.valueOf(latitude).hashCode();
    }

    public LatLng(Location location) {
        super(location);

        mHashCode = Double.valueOf(getLongitude()).hashCode() + Double.valueOf(getLatitude()).hashCode();
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }
}
