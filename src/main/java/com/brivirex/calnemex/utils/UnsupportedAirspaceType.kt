/*
 * Thrown when an airspace geometry type is neither Point nor Polygon.
 */
package com.brivirex.calnemex.utils

class UnsupportedAirspaceType(override var message: String): Exception(message)
