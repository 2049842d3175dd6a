package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

/** Request body for setting a password with a one-time token. */
@Serializable
data class SetPasswordRequest(
    val token: String,
    val password: String,
)
