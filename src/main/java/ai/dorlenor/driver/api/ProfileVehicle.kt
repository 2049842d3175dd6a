/*
 * Serializable model carrying a vehicle plate, which may be absent.
 */
package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

/**
 * A missing plate field decodes to null via the default.
 */
@Serializable
data class ProfileVehicle(
    val plate: String? = null,
)
