/*
 * Serializable body holding one token string for kotlinx.serialization encoding.
 */
package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

@Serializable
data class TokenLoginRequest(
    val token: String,
)
