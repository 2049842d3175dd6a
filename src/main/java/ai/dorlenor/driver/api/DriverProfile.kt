/*
 * Holds a driver's profile for kotlinx serialization; every field, including the nested vehicle,
 * defaults to null when absent.
 */
package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

@Serializable
data class DriverProfile(
    val name: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val company: String? = null,
    val vehicle: ProfileVehicle? = null,
)
