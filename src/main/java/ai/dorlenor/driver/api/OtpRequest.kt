/*
 * Serializable body holding a single code string, encoded as a one-field object.
 */
package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

@Serializable data class OtpRequest(val code: String)
