package ai.dorlenor.driver.location

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracking-stop signals from [LocationService] to the UI/auth layers.
 *
 * When the service's POST decision is terminal it [report]s the reason here
 * and then stops itself; observers collect [lastStop] and [clear] it once
 * consumed.
 */
object TrackingSignals {
    /** Most recent unconsumed stop reason, or null. */
    private val _lastStop = MutableStateFlow<TrackingStop?>(null)
    /**
     * StateFlow holds only the latest reason, and reporting an equal value again does not emit a
     * new one.
     */
    val lastStop: StateFlow<TrackingStop?> = _lastStop.asStateFlow()

    /** Record a stop reason (service-originated). Replaces any prior value. */
    fun report(reason: TrackingStop) {
        // Overwrites an unconsumed reason, so a later stop hides an earlier one.
        _lastStop.value = reason
    }

    /** Clear the latest stop (consumed by the UI, or reset on logout). */
    fun clear() {
        _lastStop.value = null
    }
}
