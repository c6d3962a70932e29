/*
 * Converts between GeoJSON and Android location types through JTS geometries and the wololo
 * GeoJSON bridge. parseLineString reads a Feature string into Locations. The other public
 * functions build Point or Polygon geometries with the shared geometryFactory and wrap them in
 * org.json Feature objects, putting coordinates in GeoJSON's longitude-first order.
 */
package com.brivirex.skywatchutils

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.wololo.geojson.Feature
import org.wololo.geojson.GeoJSONFactory
import org.wololo.jts2geojson.GeoJSONReader
import org.wololo.jts2geojson.GeoJSONWriter

/**
 * Throws FailedToParseGeometry for malformed input or a non-Feature root, and UnexpectedGeometry
 * for any geometry other than a LineString.
 */
fun parseLineString(geoJsonString: String): List<Location> {
    val geoJsonReader = GeoJSONReader()

    val geometry = try {
        // The cast fails for a bare geometry or a FeatureCollection, and that ClassCastException
        // is wrapped below like any other parse error.
        val geoJson = GeoJSONFactory.create(geoJsonString) as Feature
        geoJsonReader.read(geoJson.geometry)
    } catch (e: Exception) {
        @Suppress("ThrowableNotThrown")
        throw FailedToParseGeometry(e.message ?: "Failed to parse geometry")
    }

    if (geometry !is LineString) {
        throw UnexpectedGeometry("Expected lineString, received ${geometry.geometryType}")
    }
    // JTS keeps x as longitude and y as latitude, so the coordinate [8.5, 47.3] becomes a Location
    // at latitude 47.3, longitude 8.5.
    return geometry.coordinates.map { newLocation(it.y, it.x) }
}

val geometryFactory = GeometryFactory()

fun getPointGeoJson(point: Location): JSONObject? {
    val geoJsonWriter = GeoJSONWriter()

    return JSONObject(
        geoJsonWriter.write(
            geometryFactory.createPoint(
                Coordinate(
                    point.longitude,
                    point.latitude
                )
            )
        ).toString()
    )
}

/**
 * JTS needs a closed ring of at least four coordinates whose first equals its last; otherwise
 * createPolygon throws IllegalArgumentException.
 */
fun getPolygonGeoJson(exterior: ArrayList<LatLng>): JSONObject? {
    val geoJsonWriter = GeoJSONWriter()

    geometryFactory.createPolygon()
    return JSONObject(
        geoJsonWriter.write(
            geometryFactory.createPolygon(exterior.map { Coordinate(it.longitude, it.latitude) }
                .toTypedArray())
        ).toString()
    )
}


/**
 * Takes longitude first, while newLocation takes latitude first, so the arguments are swapped
 * here.
 */
fun createCircularArea(centerLongitude: Double, centerLatitude: Double, radius: Double): JSONObject {
    return createCircularArea(newLocation(centerLatitude, centerLongitude), radius)
}

@Throws(JSONException::class)
fun createCircularArea(center: LatLng, radius: Double): JSONObject {
    return createCircularArea(newLocation(center.latitude, center.longitude), radius)
}

/**
 * The geometry is only the center Point; the radius is stored under properties.Radius, and no
 * circle outline is built.
 */
fun createCircularArea(center: Location, radius: Double): JSONObject {
    val geoJson = JSONObject()
    geoJson.put("type", "Feature")
    val properties = JSONObject()
    properties.put("Radius", radius)
    geoJson.put("properties", properties)
    geoJson.put("geometry", getPointGeoJson(center))

    return geoJson
}

@Throws(JSONException::class)
fun createPolygonArea(coordinates: ArrayList<LatLng>): JSONObject {
    val geoJson = JSONObject()
    geoJson.put("type", "Feature")
    val properties = JSONObject()
    geoJson.put("properties", properties)
    geoJson.put("geometry", getPolygonGeoJson(coordinates))

    return geoJson
}

/**
 * Returns [longitude, latitude], the GeoJSON coordinate order.
 */
private fun getGeoJsonCoordinate(longitude: Double, latitude: Double): JSONArray {
    val geoJsonCoordinate = JSONArray()
    geoJsonCoordinate.put(longitude)
    geoJsonCoordinate.put(latitude)
    return geoJsonCoordinate
}

private fun getGeoJsonCoordinate(coordinate: LatLng): JSONArray {
    return getGeoJsonCoordinate(coordinate.longitude, coordinate.latitude)
}
