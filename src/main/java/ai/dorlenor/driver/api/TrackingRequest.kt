/*
 * Serializable body pairing a required enabled flag with an optional consent flag.
 */
package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

@Serializable
data class TrackingRequest(
    val enabled: Boolean,
    val consent: Boolean? = null,
)
