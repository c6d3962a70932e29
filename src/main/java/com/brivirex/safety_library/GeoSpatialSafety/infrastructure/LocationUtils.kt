/*
 * Builds an android Location carrying only the given latitude and longitude.
 */
package com.brivirex.safety_library.GeoSpatialSafety.infrastructure

import android.location.Location

fun getLocation( lat: Double, lng: Double ) : Location {
    val newLocation = Location("")
    newLocation.latitude = lat
    newLocation.longitude = lng
    return newLocation
}
