/*
 * Serializable payout figures; both fields default to null, so missing keys still decode.
 */
package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

@Serializable
data class Payout(
    val payOut: Double? = null,
    val perMile: Double? = null,
)
