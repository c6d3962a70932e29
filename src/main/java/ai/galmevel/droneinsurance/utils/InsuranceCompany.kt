/*
 * Insurer identifiers; description is the text stored under the insuranceCompanyName config key.
 */
package ai.galmevel.droneinsurance.utils

enum class InsuranceCompany(val description: String) {
    Starr("starr"),
    Chaucer("chaucer")
}
