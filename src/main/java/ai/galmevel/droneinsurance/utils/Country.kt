/*
 * Selectable countries; description is the value stored as an analytics user property.
 */
package ai.galmevel.droneinsurance.utils

enum class Country(val description: String) {
    UK("UK"),
    USA("USA"),
    Canada("Canada"),
    CountryNotSet("countryNotSet")
}
