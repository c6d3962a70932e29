/*
 * Holds fixed safety settings: a severity for each flight-area warning type, a price for each
 * maximum severity, a hazard server base URL, an area-of-availability multipolygon string and two
 * outside-area texts.
 */
package com.brivirex.safety_library.utils

import com.brivirex.safety_library.GeoSpatialSafety.FlightAreaWarning
import com.brivirex.safety_library.Warning

class SafetyConfig (
    val typeSeverityMapping: Map<FlightAreaWarning.FlightAreaWarningType, Warning.WarningSeverity>,
    val maxSeverityPriceMapping: Map<Warning.WarningSeverity, Double>,
    val hazardServerBaseUrl: String,
    val areaOfAvailabilityMultiPolygon: String,
    val outsideAreaOfAvailabilityNotificationText: String,
    val outsideAreaOfAvailabilityWarningText: String,
)
