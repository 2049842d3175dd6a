package ai.dorlenor.driver.ui

/**
 * Whether assignment data actually changed, and what to say about it.
 *
 * A notice is produced only for a newly-joined company or a newly-assigned
 * vehicle; polling the same company or the same vehicle again stays silent.
 * That is what [AssignmentDiff.detect] computes.
 */
data class AssignmentChange(
    val companyNewlyAssigned: Boolean,
    val vehicleNewlyAssigned: Boolean,
    val company: String?,
    val plate: String?,
) {
    /** True when EITHER the company or the vehicle just appeared (and must be announced). */
    val hasChange: Boolean get() = companyNewlyAssigned || vehicleNewlyAssigned
}
