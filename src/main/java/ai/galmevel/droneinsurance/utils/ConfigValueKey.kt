/*
 * Names each remote config parameter the app reads; description is the exact key string looked up
 * in Firebase Remote Config and in its defaults. RemoteConfigValues reads the two outside-area
 * texts per language by appending a language code to the key. It reads the area of availability
 * per language by inserting the language into its stored URL. The severity keys hold words such as
 * HIGH or N/A, which are mapped to warning colors.
 */
package ai.galmevel.droneinsurance.utils

enum class ConfigValueKey(val description: String) {
    ApiServerUrl("apiServerUrlRelease"),
    FlightAnalyzerServerUrl("flightAnalyzerServerUrlRelease"),
    StripKey("stripeKeyRelease"),
    WeatherApiKey("weatherApiKey"),
    DeepLinkPrefix("deepLinkPrefix"),
    OutSideAreaOfAvailabilityWarningText("outSideAreaOfAvailabilityWarningText"),
    OutSideAreaOfAvailabilityNotificationText("outSideAreaOfAvailabilityNotificationText"),
    AreaOfAvailabilityMultiPolygon("areaOfAvailabilityMultiPolygon"),
    HazardServerUrl("hazardServerUrl"),
    CurrencySymbol("currencySymbol"),
    UnitLength("unitLength"),
    InsuranceCompanyName("insuranceCompanyName"),
    HighSeverityPrice("highSeverityPrice"),
    MediumSeverityPrice("mediumSeverityPrice"),
    LowSeverityPrice("lowSeverityPrice"),
    NoFlyingPrice("noFlyingPrice"),
    TfrSeverity("tfrSeverity"),
    NotInAreaOfAvailabilitySeverity("notInAreaOfAvailabilitySeverity"),
    MediumAreaSeverity("mediumAreaSeverity"),
    LargeAreaSeverity("largeAreaSeverity"),
    ProhibitedAirspaceSeverity("prohibitedAirspaceSeverity"),
    HeliportAirspaceSeverity("heliportAirspaceSeverity"),
    SpecialUseAirspaceSeverity("specialUseAirspaceSeverity"),
    RoadLargeSeverity("roadLargeSeverity"),
    RoadMediumSeverity("roadMediumSeverity"),
    HospitalSeverity("hospitalSeverity"),
    ControlledAirspaceSeverity("controlledAirspaceSeverity"),
    SchoolSeverity("schoolSeverity"),
    PrisonSeverity("prisonSeverity"),
    PowerPlantSeverity("powerPlantSeverity"),
    AirportPrimaryAirspaceSeverity("airportPrimaryAirspaceSeverity"),
    AirportSecondaryAirspaceSeverity("airportSecondaryAirspaceSeverity")
}
