/*
 * Deserialized reply with two optional flags; an absent field stays null.
 */
package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

@Serializable
data class TrustDeviceResponse(
    val ok: Boolean? = null,
    val trusted: Boolean? = null,
)
