package ai.dorlenor.driver.net

import java.util.LinkedHashMap

/**
 * Per-event dedup for the driver event stream: the same event may arrive
 * several times, so each key gets:
 *  - exactly one [shouldSurfaceBooked] per key;
 *  - one [shouldResolveConfirmed] per active key, and only for keys this
 *    client actually surfaced (confirmed-for-unknown-id is a no-op).
 *
 * Bounded memory: both active and resolved keys are kept, capped at
 * [maxRemembered] with oldest-first eviction.
 */
class EventDedup(private val maxRemembered: Int = 256) {
    private enum class State { ACTIVE, RESOLVED }

    private val states = LinkedHashMap<String, State>()

    /** True exactly once per key — the caller may surface/notify; further
     *  signals for the same key are dropped. */
    fun shouldSurfaceBooked(eventId: String): Boolean {
        if (eventId.isBlank()) return false
        // Resolved keys also block, so a confirm seen before its booking suppresses that booking.
        if (eventId in states) return false // active (dup) OR resolved
        put(eventId, State.ACTIVE)
        return true
    }

    /** True only when the key is currently active (surfaced and not yet
     *  resolved); re-resolves and unknown ids never double-notify. */
    fun shouldResolveConfirmed(eventId: String): Boolean {
        if (eventId.isBlank()) return false
        val wasActive = states[eventId] == State.ACTIVE
        // Recording unknown ids as resolved is what makes a later booking for them a no-op.
        put(eventId, State.RESOLVED) // remember, even for unknown ids
        return wasActive
    }

    private fun put(eventId: String, state: State) {
        // Assigning an existing key keeps its old slot, so removing it first moves it to the
        // newest end.
        states.remove(eventId) // re-insert as most-recent
        states[eventId] = state
        // An evicted key is forgotten and can surface again.
        while (states.size > maxRemembered) {
            // LinkedHashMap iterates in insertion (recency) order → evict oldest.
            val oldest = states.keys.iterator().next()
            states.remove(oldest)
        }
    }
}
