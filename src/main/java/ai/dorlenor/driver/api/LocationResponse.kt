/*
 * Pairs a driver_id with a StoredLocation; either key may be absent, leaving null.
 */
package ai.dorlenor.driver.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LocationResponse(
    @SerialName("driver_id") val driverId: String? = null,
    val location: StoredLocation? = null
)
