package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

// --- Wire models del backend -------------------------------------------------

@Serializable
data class RequestLinkRequest(
    val email: String,
    val phone: String? = null,
)
