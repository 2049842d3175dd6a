package ai.dorlenor.driver.ui

/**
 * Stateless. Each call diffs only the two snapshots passed in.
 */
object AssignmentDiff {

    /** The system-notification title for an assignment change. */
    const val NOTIFICATION_TITLE = "Assignment update"

    /**
     * Diff two assignment snapshots. A field is "newly assigned" only when the
     * current value is non-empty AND differs from the previous value, so a steady
     * state (same company, same vehicle) produces no notice. `previous*` are the
     * snapshot from the poll before this one; `current*` from the poll that just
     * returned.
     */
    fun detect(
        previousCompany: String?,
        previousPlate: String?,
        currentCompany: String?,
        currentPlate: String?,
    ): AssignmentChange {
        val companyNewly = isNewlyAssigned(previousCompany, currentCompany)
        val vehicleNewly = isNewlyAssigned(previousPlate, currentPlate)
        // The company and plate are trimmed, and blanks become null. Each is non-null whenever its
        // newly-assigned flag is true, so noticeMessage never prints "null".
        return AssignmentChange(
            companyNewlyAssigned = companyNewly,
            vehicleNewlyAssigned = vehicleNewly,
            company = currentCompany?.trim()?.takeIf { it.isNotEmpty() },
            plate = currentPlate?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    private fun isNewlyAssigned(previous: String?, current: String?): Boolean {
        // Whitespace is ignored. For example, " AB-123 " after "AB-123" is not new, and null after
        // "X" returns false, so losing an assignment is never announced.
        val now = current?.trim().orEmpty()
        if (now.isEmpty()) return false           // nothing assigned -> nothing to announce
        val before = previous?.trim().orEmpty()
        return now != before                      // changed (was empty, or a different value)
    }

    /**
     * The human-readable notice to show, or `null` when there is NO actual change
     * to report (the caller must then NOT show a notice). One message covers the
     * combined transition ("you're in a company AND assigned a vehicle") so a
     * paired join+assign on one poll raises one notice.
     */
    fun noticeMessage(change: AssignmentChange): String? = when {
        // Paired join + assign in a single transition -> one combined notice.
        change.companyNewlyAssigned && change.vehicleNewlyAssigned ->
            "You've joined ${change.company} and been assigned vehicle ${change.plate}."
        // Only a new vehicle (company membership unchanged).
        change.vehicleNewlyAssigned ->
            "You've been assigned vehicle ${change.plate}."
        // Only a new company.
        change.companyNewlyAssigned ->
            "You've joined ${change.company}."
        // No actual change -> NO notice.
        else -> null
    }
}
