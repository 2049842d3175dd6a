package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

/**
 * The assigned-load slice of the driver state.
 *
 * Every field is nullable and defaults to null, so an empty or partial object decodes
 * without error and absent fields are simply left unset.
 */
@Serializable
data class Assignment(
    /** Whether a load has been assigned to the driver. */
    val assigned: Boolean? = null,
    val plate: String? = null,
    val pickup: String? = null,
    val delivery: String? = null,
    val equipment: String? = null,
    val window: AssignmentWindow? = null,
    /** Line-item payout. */
    val payout: List<Payout>? = null,
    /** Booking lifecycle — see the STATUS_* constants. */
    val status: String? = null,
) {
    /**
     * The load the driver should actually be hauling: it is assigned and its status is
     * either ready or booked.
     */
    fun isActiveLoad(): Boolean = assigned == true && (status == STATUS_READY || status == STATUS_BOOKED)

    /**
     * Values compared exactly, case-sensitively, against status; a null or unlisted status never
     * makes isActiveLoad true.
     */
    companion object {
        // Like STATUS_OFF, this makes isActiveLoad false even when assigned is true.
        const val STATUS_NOT_READY = "not_ready"
        const val STATUS_BOOKED = "booked"
        const val STATUS_READY = "ready"
        const val STATUS_OFF = "off"
    }
}
