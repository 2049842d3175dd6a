package ai.dorlenor.driver.location

import ai.dorlenor.driver.api.TrackingView
import ai.dorlenor.driver.auth.SessionStore
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Starts/stops [LocationService] per the active tracking object.
 */
class TrackingController(private val context: Context, private val store: SessionStore) {
    /** Sync the service against the latest [tracking] payload (capture toggle). */
    fun sync(tracking: TrackingView?) {
        // A null tracking object or capture not allowed stops the service, as does sharing turned
        // off.
        if (shouldTrack(tracking, store.locationSharingEnabled)) start() else stop()
    }

    fun start() {
        val intent = Intent(context, LocationService::class.java)
        // Each call re-runs onStartCommand, which requests updates again with the same callback.
        ContextCompat.startForegroundService(context, intent)
    }

    fun stop() {
        // Stopping a service that isn't running has no effect.
        context.stopService(Intent(context, LocationService::class.java))
    }

    companion object {
        /**
         * Tracking runs only while the device-local location sharing toggle is
         * ON and the server object grants capture. The service still enforces the
         * location permission at start time.
         */
        fun shouldTrack(tracking: TrackingView?, sharingEnabled: Boolean): Boolean =
            sharingEnabled && (tracking?.captureAllowed == true)
    }
}
