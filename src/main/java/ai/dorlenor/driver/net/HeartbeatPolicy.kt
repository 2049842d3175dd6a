package ai.dorlenor.driver.net

/**
 * Rate policy for the heartbeat: at most one send per [INTERVAL_MS] window.
 * Pure (injected clocks) so the rate rule is testable without Android.
 */
object HeartbeatPolicy {
    const val INTERVAL_MS: Long = 30_000

    /** True when a heartbeat is due: nothing was sent yet, or [intervalMs]
     *  elapsed since the last send. */
    fun isDue(lastSentMs: Long, now: Long, intervalMs: Long = INTERVAL_MS): Boolean {
        // Zero or negative means nothing was sent yet.
        if (lastSentMs <= 0L) return true
        return now - lastSentMs >= intervalMs
    }

    /** Milliseconds until the next heartbeat is due (0 when already due).
     *  Clamped to [0, intervalMs] so a bogus future [lastSentMs] can never
     *  park the sender loop beyond one interval. */
    fun delayUntilNextMs(lastSentMs: Long, now: Long, intervalMs: Long = INTERVAL_MS): Long {
        if (lastSentMs <= 0L) return 0L
        // E.g. last 100_000, now 110_000 gives 20_000; a last of 200_000 gives 120_000, clamped to
        // 30_000.
        return (lastSentMs + intervalMs - now).coerceIn(0L, intervalMs)
    }
}
