/*
 * Thrown with the JSON parser's message when an airspace string can't be parsed.
 */
package com.brivirex.calnemex.utils

class FailedToParseAirspaceString(override var message: String): Exception(message)
