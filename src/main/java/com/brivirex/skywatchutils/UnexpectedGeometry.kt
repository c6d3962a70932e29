/*
 * Exception thrown by parseLineString when the parsed geometry is not a LineString.
 */
package com.brivirex.skywatchutils

class UnexpectedGeometry(override var message: String) : Exception(message) {
}
