/*
 * Turns a GeoJSON-style airspace string into the Bundle that HistoryMapFragment draws. A Point
 * with a Radius property becomes a circle bundle, and a Polygon becomes a vertex list. JSON errors
 * are rethrown as FailedToParseAirspaceString, and other geometry types as
 * UnsupportedAirspaceType.
 */
package com.brivirex.calnemex.utils

import android.os.Bundle
import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "AirspaceBundler"

/**
 * These keys must match the literal strings HistoryMapFragment reads from the bundle.
 */
const val IS_CIRCLE_FLIGHT_ZONE_BOOLEAN_KEY = "is_circle"
const val FLIGHT_ZONE_CENTER_KEY = "flight_zone_center"
const val FLIGHT_ZONE_RADIUS_KEY = "flight_zone_radius"
const val FLIGHT_ZONE_VERTICES = "flight_zone_vertices"
const val FLIGHT_ZONE_EXTRA_KEY = "flight_zone_extra"

@Throws(UnsupportedAirspaceType::class, FailedToParseAirspaceString::class)
fun createAirspaceBundle(airspace: String): Bundle {
    return try {
        val jsonAirspace = JSONObject(airspace)
        val type = jsonAirspace.getJSONObject("geometry").getString("type")
        when (type) {
            "Point" -> {
                createBundleFromCircularAirspace(jsonAirspace)
            }
            "Polygon" -> {
                createBundleFromPolygonalAirspace(jsonAirspace)
            }
            else -> {
                throw UnsupportedAirspaceType("Couldn't identify airspace type: $type")
            }
        }
    }  catch(exception: JSONException) {
        // Also covers JSONExceptions from both helpers, since they are called inside this try.
        throw FailedToParseAirspaceString(exception.message ?: "Couldn't read error message")
    }
}

@Throws(JSONException::class)
fun createBundleFromCircularAirspace(airspace: JSONObject): Bundle {
    val radius = airspace
        .getJSONObject("properties").getDouble("Radius")
    val latLng = airspace.getJSONObject("geometry")
        .getJSONArray("coordinates")
    // Coordinates are ordered longitude then latitude, so index 1 becomes the LatLng latitude.
    val longitude = latLng.getDouble(0)
    val latitude = latLng.getDouble(1)
    val flightZone = Bundle()
    flightZone.putBoolean(IS_CIRCLE_FLIGHT_ZONE_BOOLEAN_KEY, true)
    val flightZoneCenter = LatLng(latitude, longitude)
    flightZone.putParcelable(FLIGHT_ZONE_CENTER_KEY, flightZoneCenter)
    flightZone.putDouble(FLIGHT_ZONE_RADIUS_KEY, radius)
    return flightZone
}

@Throws(JSONException::class)
fun createBundleFromPolygonalAirspace(airspace: JSONObject): Bundle {
    val coordinates = airspace
        .getJSONObject("geometry")
        .getJSONArray("coordinates")
        .getJSONArray(0)
    val vertices = ArrayList<LatLng>()
    // The last coordinate closes the ring and repeats the first one
    for (index in 0 until coordinates.length() - 1) {
        val latlng = coordinates.getJSONArray(index)
        vertices.add(LatLng(latlng.getDouble(1), latlng.getDouble(0)))
    }
    val flightZone = Bundle()
    flightZone.putBoolean(IS_CIRCLE_FLIGHT_ZONE_BOOLEAN_KEY, false)
    // ArrayList is Serializable, which lets the fragment read it back with getSerializable.
    flightZone.putSerializable(FLIGHT_ZONE_VERTICES, vertices)
    return flightZone
}
