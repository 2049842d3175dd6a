package ai.dorlenor.driver.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The driver sign-up form. */
@Serializable
data class SignupRequest(
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String,
    val email: String,
    val phone: String,
)
