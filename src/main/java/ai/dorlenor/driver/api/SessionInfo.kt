package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

/** One of the driver's signed-in sessions. */
@Serializable
data class SessionInfo(
    val id: String? = null,
    val stage: String? = null,
)

/** The driver's session list. */
@Serializable
data class SessionsResponse(
    val sessions: List<SessionInfo>? = null,
)
