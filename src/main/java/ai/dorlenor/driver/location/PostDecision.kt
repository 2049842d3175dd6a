package ai.dorlenor.driver.location

/**
 * What the tracker should do after a POST, derived purely from the response so
 * the policy is JVM-testable. Not a throwable — the caller starts/stops
 * [LocationService] and surfaces stop reasons to the UI layer.
 */
sealed interface PostDecision {
    /** 2xx — the fix was accepted; resume normal cadence. */
    data object Proceed : PostDecision

    /**
     * 429 / other non-2xx / network — back off [delayMs] and drop the fix; keep
     * tracking. For 429 the delay honours the server-provided `Retry-After`.
     */
    data class BackOff(val delayMs: Long) : PostDecision

    /** 401 — the access token is dead. Stop. */
    data object StopUnauthorized : PostDecision

    /** 403 — forbidden. Stop tracking. */
    data object StopForbidden : PostDecision
}
