package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

/** Request body for accepting an invitation. */
@Serializable
data class AcceptInvitationRequest(
    /** The invitation token. */
    val token: String,
)
