package ai.dorlenor.driver.net

/**
 * Reconnect backoff for a single live stream connection: exponential
 * cap-doubling with uniform jitter. The cap is read from the current attempt
 * number ([capExponential]), never inferred from the previous sleep.
 * [capExponential] also short-circuits the shift loop so a long outage
 * (attempt in the hundreds) can never overflow to a zero/negative cap.
 *
 * The [failures] counter is reset only on [onCleanEnd], after a connection
 * that stayed up ≥ [minCleanMs]:
 * - failing attempts grow the cap exponentially up to [maxMs];
 * - a connection that stayed up clean drops [failures] to zero, so the first
 *   failure after recovery starts low again;
 * - a connection that ends sooner counts as a failure.
 *
 * [rng] maps the exclusive cap to a sleep in `[0, cap)`.
 */
class StreamBackoff(
    private val baseMs: Long = 1_000,
    private val maxMs: Long = 30_000,
    private val minCleanMs: Long = 3_000,
    private val rng: (Long) -> Long = { cap ->
        if (cap > 0L) (Math.random() * cap).toLong() else 0L
    },
) {
    private var failures = 0

    fun onCleanEnd() {
        failures = 0
    }

    /** Delay before the reconnect after a connection lifetime that ended
     *  cleanly. A lifetime shorter than [minCleanMs] counts as a failure —
     *  it does not reset [failures]. */
    fun onStreamEndDelayMs(connectedMs: Long): Long {
        // Exactly minCleanMs counts as clean; with defaults, 2_999 ms of uptime counts as a
        // failure.
        return if (connectedMs >= minCleanMs) {
            onCleanEnd()
            cleanEndDelayMs()
        } else {
            onFailureDelayMs()
        }
    }

    fun onFailureDelayMs(): Long {
        // Incremented first, so the first failure uses attempt 1 and a cap of baseMs.
        failures += 1
        return rng(capExponential(baseMs, maxMs, failures))
    }

    // After a clean end the sleep is uniform in [0, baseMs), not exponential.
    fun cleanEndDelayMs(): Long = rng(baseMs)

    companion object {
        /** Cap for the [attempt]-th consecutive failure: `base * 2^(attempt-1)`
         *  clamped to [maxMs]. Overflow-safe — the doubling loop exits early
         *  the moment the cap is reached, so [attempt] may be arbitrarily
         *  large without shifting a long past 63 bits. */
        fun capExponential(baseMs: Long, maxMs: Long, attempt: Int): Long {
            // A base above maxMs starts already capped.
            var cap = baseMs.coerceAtMost(maxMs)
            for (i in 1 until attempt) {
                if (cap >= maxMs) break
                cap = cap shl 1
            }
            // Doubling can overshoot: with 1_000/30_000, attempt 5 is 16_000 and attempt 6 reaches
            // 32_000, clamped to 30_000.
            return cap.coerceAtMost(maxMs)
        }
    }
}
