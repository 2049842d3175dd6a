package ai.dorlenor.driver.update

/**
 * Pure update-decision rules.
 */
object UpdatePolicy {

    /** Default self-update check cadence (6h). */
    const val DEFAULT_CHECK_INTERVAL_MS: Long = 6 * 60 * 60 * 1000L

    /** Maximum download attempts for the same advertised version before backing off. */
    const val MAX_ATTEMPTS_PER_VERSION: Int = 3

    /** SHA-256 integrity gate. Tolerant of case + surrounding whitespace per side.
     *  Empty/blank on EITHER side → FAIL CLOSED (false), so a self-update is rejected
     *  rather than installed unverified. */
    fun shaMatches(expectedHex: String?, actualHex: String?): Boolean {
        // Null and whitespace-only input both become empty here, and the padding is dropped, so "
        // AB12 \n" compares as "AB12".
        val expected = expectedHex?.trim().orEmpty()
        val actual = actualHex?.trim().orEmpty()
        // This check must come before the comparison, because two blank digests would otherwise
        // compare equal and pass unverified.
        if (expected.isEmpty() || actual.isEmpty()) return false
        // Case is ignored, so "AB12" matches "ab12" as the same hex digest.
        return expected.equals(actual, ignoreCase = true)
    }

    /** Forced iff installed is BELOW the floor (strict). */
    fun isForced(installedCode: Int, minSupported: Int): Boolean = installedCode < minSupported

    /**
     * Gate a (re-)download attempt of [advertisedVersion]. A DIFFERENT version always tries;
     * the SAME version is skipped once [failedCount] hits [maxAttempts] (capped retry).
     */
    fun shouldAttemptDownload(
        advertisedVersion: Int,
        lastFailedVersion: Int,
        failedCount: Int,
        maxAttempts: Int = MAX_ATTEMPTS_PER_VERSION,
    ): Boolean = if (advertisedVersion != lastFailedVersion) true else failedCount < maxAttempts

    /** Only when the manifest runs a STRICTLY newer build than what's installed. */
    fun updateAvailable(installedCode: Int, manifestCode: Int): Boolean = manifestCode > installedCode

    /** Has [intervalMs] elapsed since [lastAttempt]? Boundary is inclusive. */
    fun shouldCheck(now: Long, lastAttempt: Long, intervalMs: Long = DEFAULT_CHECK_INTERVAL_MS): Boolean =
        now - lastAttempt >= intervalMs
}
