/*
 * Exception carrying a message, thrown when parseLineString cannot read GeoJSON.
 */
package com.brivirex.skywatchutils

class FailedToParseGeometry(override var message: String) : Exception(message) {
}
