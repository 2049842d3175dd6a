/*
 * Runs a foreground service that asks the fused location provider for high-accuracy fixes,
 * delivered on the main looper, and posts each one to the driver API from an IO coroutine. Each
 * response code and its `Retry-After` value go through `LocationPostPolicy.decide`. A back-off
 * moves `backoffUntilMs` forward so the callback drops fixes until that time passes; success
 * resets both back-off fields; 401 and 403 report a `TrackingStop` to `TrackingSignals` and stop
 * the service. `onCreate` must run before `onStartCommand`, because `fused` and `store` are
 * `lateinit`.
 */
package ai.dorlenor.driver.location

import ai.dorlenor.driver.R
import ai.dorlenor.driver.api.ApiClient
import ai.dorlenor.driver.api.LocationPost
import ai.dorlenor.driver.auth.SessionStore
import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that receives FusedLocation fixes and posts them to the
 * driver API under a persistent notification, applying [LocationPostPolicy]
 * to each response.
 */
class LocationService : Service() {
    /**
     * Set in `onCreate` and used by both `startLocationUpdates` and `stopLocationUpdates`.
     */
    private lateinit var fused: FusedLocationProviderClient
    private lateinit var store: SessionStore
    /**
     * `SupervisorJob` keeps one failed post from cancelling the scope and the other posts;
     * `onDestroy` cancels it so that in-flight posts end with the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Back-off gate: while `now < backoffUntilMs` fixes are skipped (not queued). */
    @Volatile private var backoffUntilMs: Long = 0L

    /** Consecutive transient (non-2xx/401/403) responses, drives exponential back-off. */
    @Volatile private var consecutiveBackoffs: Int = 0

    /**
     * Kept as a single field so the exact instance passed to `requestLocationUpdates` can later be
     * passed to `removeLocationUpdates`.
     */
    private val locationCallback =
        object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result with no last location posts nothing.
                val loc = result.lastLocation ?: return
                // Honour an active back-off: drop fixes rather than queue them.
                if (System.currentTimeMillis() < backoffUntilMs) return
                // capturedAt is send time in fractional seconds, not the fix's own time. For
                // example, 1500 ms gives 1.5.
                val post =
                    LocationPost(
                        lat = loc.latitude,
                        lon = loc.longitude,
                        accuracy = if (loc.hasAccuracy()) loc.accuracy else null,
                        heading = if (loc.hasBearing()) loc.bearing else null,
                        speed = if (loc.hasSpeed()) loc.speed else null,
                        // client-side epoch-seconds.
                        capturedAt = System.currentTimeMillis() / 1000.0,
                    )
                // Each fix launches its own coroutine, so several posts can be in flight at once
                // and finish in any order.
                postFix(post)
            }
        }

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        store = SessionStore.get(applicationContext)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // `startForeground` runs before the permission check, so a service that lacks permission
        // still briefly enters the foreground before stopping.
        startForeground(NOTIFICATION_ID, buildNotification())
        startLocationUpdates()
        // `START_NOT_STICKY` means the system does not recreate the service after killing it, so
        // tracking resumes only when something starts it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopLocationUpdates()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        if (!hasLocationPermission()) {
            // Only `ACCESS_FINE_LOCATION` is checked; without it no updates are requested.
            stopSelf()
            return
        }
        val request =
            LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, DEFAULT_INTERVAL_MS)
                .setMinUpdateIntervalMillis(DEFAULT_FASTEST_MS)
                .build()
        // Callbacks run on the main thread, while the back-off fields are written from IO threads,
        // which is why they are `@Volatile`.
        fused.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }

    private fun stopLocationUpdates() {
        // Any exception from removal is swallowed, so `onDestroy` still goes on to cancel the
        // scope and call super.
        runCatching { fused.removeLocationUpdates(locationCallback) }
    }

    private fun postFix(fix: LocationPost) {
        scope.launch {
            val resp =
                runCatching { ApiClient.driverApi(store).postLocation(fix) }
                    .getOrElse {
                        // Network/IO failure: transient back-off, keep tracking.
                        applyBackoff(LocationPostPolicy.exponential(consecutiveBackoffs))
                        // For example, with no earlier failures this waits 15,000 ms; after two
                        // failures it waits 60,000 ms.
                        return@launch
                    }
            // A missing, negative or HTTP-date header gives null, so a 429 then falls back to
            // exponential back-off.
            val retryAfter = LocationPostPolicy.parseRetryAfterSeconds(resp.headers()["Retry-After"])
            // The counter passed in is the count before this response. After 3 failures a 500
            // gives 15,000 shl 3 = 120,000 ms; after 5 failures 480,000 ms is capped to 300,000
            // ms.
            when (val decision = LocationPostPolicy.decide(resp.code(), retryAfter, consecutiveBackoffs)) {
                is PostDecision.Proceed -> { consecutiveBackoffs = 0; backoffUntilMs = 0L }
                is PostDecision.BackOff -> applyBackoff(decision.delayMs)
                is PostDecision.StopUnauthorized -> {
                    // Token dead: surface it to the UI via TrackingSignals, then stop.
                    TrackingSignals.report(TrackingStop.Unauthorized)
                    stopSelf()
                }
                is PostDecision.StopForbidden -> {
                    // Forbidden: surface it to the UI via TrackingSignals, then stop.
                    TrackingSignals.report(TrackingStop.Forbidden)
                    stopSelf()
                }
            }
        }
    }

    // Synchronized, as posts finishing together on IO threads would otherwise lose increments.
    @Synchronized
    private fun applyBackoff(delayMs: Long) {
        // The counter has no upper bound, but `exponential` clamps the shift to 30 and caps the
        // delay, so large counts still yield 300,000 ms. With a 15,000 ms delay at time T, fixes
        // are dropped until T + 15,000.
        consecutiveBackoffs++
        backoffUntilMs = System.currentTimeMillis() + delayMs
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun buildNotification(): Notification {
        return NotificationCompat
            .Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.tracking_notification_title))
            .setContentText(getString(R.string.tracking_notification_text))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "a64_driver_tracking"
        /**
         * Differs from `NotificationHelper`'s 43, so the tracking and assignment notifications do
         * not replace each other.
         */
        private const val NOTIFICATION_ID = 42

        // Coarse baseline cadence.
        private const val DEFAULT_INTERVAL_MS = 15_000L
        /**
         * Fixes may arrive as often as every 5 s even though the requested interval is 15 s.
         */
        private const val DEFAULT_FASTEST_MS = 5_000L
    }
}
