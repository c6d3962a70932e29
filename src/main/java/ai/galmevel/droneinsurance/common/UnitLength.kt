package ai.galmevel.droneinsurance.common

/**
 * description is the unitLength config value, which the map screens compare against "meters".
 */
enum class UnitLength(val description: String) {
    Metric("meters"),
    Imperial("miles")
}
