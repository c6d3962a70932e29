/*
 * Builds an Android Location with provider "Custom" and only latitude and longitude set.
 */
package com.brivirex.skywatchutils

import android.location.Location

fun newLocation(latitude: Double, longitude: Double): Location {
    val newLocation = Location("Custom")
    newLocation.latitude = latitude
    newLocation.longitude = longitude

    return newLocation
}
