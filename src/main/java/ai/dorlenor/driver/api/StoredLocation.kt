/*
 * Holds one stored position fix with motion readings and timing, decoded from JSON whose
 * snake_case time keys map to camelCase fields.
 */
package ai.dorlenor.driver.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable with a null default, so decoding succeeds even when the JSON omits any
 * of these keys.
 */
@Serializable
data class StoredLocation(
    val lat: Double? = null,
    val lon: Double? = null,
    val accuracy: Float? = null,
    val heading: Float? = null,
    val speed: Float? = null,
    @SerialName("captured_at") val capturedAt: Double? = null,
    @SerialName("received_at") val receivedAt: Double? = null,
    @SerialName("age_seconds") val ageSeconds: Double? = null,
    val stale: Boolean? = null,
)
