package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

/** Availability status; [status] is a [DriverStatus] wire value. */
@Serializable
data class StatusRequest(val status: String)
