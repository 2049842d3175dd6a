package ai.dorlenor.driver.location

/**
 * The background tracker's back-off / auth policy as a PURE function of the
 * POST response, so it is unit-testable without an Android Service, a
 * FusedLocationClient, or a real clock.
 *
 * A thin service ([LocationService]) feeds it the response code and `Retry-After`.
 *
 * Rules:
 *  - 2xx        -> [PostDecision.Proceed] (back off resets, caller resumes cadence).
 *  - 401        -> [PostDecision.StopUnauthorized] (access token died).
 *  - 403        -> [PostDecision.StopForbidden].
 *  - 429        -> [PostDecision.BackOff] honouring `Retry-After` (seconds), capped.
 *  - anything else -> [PostDecision.BackOff] with exponential back-off (never tight-loop).
 */
object LocationPostPolicy {
    /** Base transient back-off before the first retry; doubles up to [MAX_BACKOFF_MS]. */
    const val BASE_BACKOFF_MS: Long = 15_000L

    /** Upper bound avoids hammering when the server is down for a long time. */
    const val MAX_BACKOFF_MS: Long = 5 * 60_000L

    /** Never sleep longer than this regardless of `Retry-After`. */
    const val MAX_RETRY_AFTER_MS: Long = 15 * 60_000L

    /**
     * Decide the next action from the POST [code], the raw `Retry-After` header
     * value in seconds (if any), and the number of consecutive failures so far
     * (drives the exponential growth; reset to 0 on [PostDecision.Proceed]).
     */
    fun decide(
        code: Int,
        retryAfterSeconds: Long?,
        consecutiveBackoffs: Int,
    ): PostDecision = when {
        // Order matters: 2xx, 401 and 403 are checked before the catch-all, so only those codes
        // stop tracking or reset the back-off.
        code in 200..299 -> PostDecision.Proceed
        code == 401 -> PostDecision.StopUnauthorized
        code == 403 -> PostDecision.StopForbidden
        // A 429 without a usable Retry-After falls back to the same exponential delay as any other
        // transient failure.
        code == 429 -> PostDecision.BackOff(retryAfterMs(retryAfterSeconds)
            ?: exponential(consecutiveBackoffs))
        else -> PostDecision.BackOff(exponential(consecutiveBackoffs))
    }

    /** Exponential back-off: BASE * 2^n, clamped to [MAX_BACKOFF_MS]. */
    fun exponential(consecutiveBackoffs: Int): Long {
        // The shift is clamped to 0..30, so a negative count acts as 0. For example, 0 gives
        // 15000, 1 gives 30000, 4 gives 240000, and 5 gives 480000, which is then capped to
        // 300000.
        val shifted = BASE_BACKOFF_MS shl consecutiveBackoffs.coerceIn(0, 30)
        // Any non-positive or over-cap result becomes MAX_BACKOFF_MS, so the delay is always
        // between 15 s and 5 min.
        return if (shifted <= 0L || shifted > MAX_BACKOFF_MS) MAX_BACKOFF_MS else shifted
    }

    /** Honour a `Retry-After` header (delta-seconds), capped; null if absent/invalid. */
    private fun retryAfterMs(retryAfterSeconds: Long?): Long? {
        // Negative or absent values return null, so the caller uses the exponential fallback.
        if (retryAfterSeconds == null || retryAfterSeconds < 0L) return null
        // For example, 120 s gives 120000 ms and 3600 s is capped to 900000 ms.
        return (retryAfterSeconds * 1000L).coerceIn(0L, MAX_RETRY_AFTER_MS)
    }

    /**
     * Parse a `Retry-After` header value as delta-seconds. Returns null for a
     * missing/unparseable value (an HTTP-date is not supported; the exponential
     * fallback applies instead).
     */
    fun parseRetryAfterSeconds(header: String?): Long? =
        header?.trim()?.toLongOrNull()?.takeIf { it >= 0L }
}
