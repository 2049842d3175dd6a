package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

/** The signed-in driver. Every field defaults to null. */
@Serializable
data class DriverMe(
    val name: String? = null,
    val email: String? = null,
)
