/*
 * Serializable request body that carries the email and password strings for a login.
 */
package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

@Serializable data class LoginRequest(val email: String, val password: String)
