package ai.dorlenor.driver.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Pickup and delivery windows. */
@Serializable
data class AssignmentWindow(
    @SerialName("pu_min") val pickupMin: String? = null,
    @SerialName("pu_max") val pickupMax: String? = null,
    @SerialName("del_min") val deliveryMin: String? = null,
    @SerialName("del_max") val deliveryMax: String? = null
)
