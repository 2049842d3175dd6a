package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

/**
 * Answer to a sign-in call: a token once signed in, or `outcome = "email_otp_sent"` when a code
 * was e-mailed first. Every field defaults to null.
 */
@Serializable
data class AuthResponse(
    val outcome: String? = null,
    val token: String? = null,
    val error: String? = null,
)
