/*
 * Holds one serializable position fix in which only latitude and longitude are required.
 */
package ai.dorlenor.driver.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optional fields left out of the input decode as null.
 */
@Serializable
data class LocationPost(
    val lat: Double,
    val lon: Double,
    val accuracy: Float? = null,
    val heading: Float? = null,
    val speed: Float? = null,
    @SerialName("captured_at") val capturedAt: Double? = null
)
