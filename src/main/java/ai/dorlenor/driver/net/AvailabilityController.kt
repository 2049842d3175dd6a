package ai.dorlenor.driver.net

import ai.dorlenor.driver.api.ApiClient
import ai.dorlenor.driver.api.DriverStatus
import ai.dorlenor.driver.api.StatusRequest
import ai.dorlenor.driver.auth.SessionStore
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps the driver's availability in sync across three things: the server-side
 * status, the foreground [DriverEventService], and the persisted flag on the
 * session store.
 *
 * The server status is updated on a best-effort basis; failures of the status
 * POST are swallowed and do not affect the flag or the service.
 */
class AvailabilityController(
    private val context: Context,
    private val store: SessionStore,
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed status POST from cancelling the scope and later posts;
     * network calls run on IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val isOnline: Boolean get() = store.availabilityOnline

    /** Declare availability: start the event loop, then server status AVAILABLE. */
    fun goOnline() {
        // The flag is persisted before the service starts, so a later cold start through
        // resumeIfOnline restarts the loop.
        store.availabilityOnline = true
        DriverEventService.start(appContext)
        postStatus(DriverStatus.AVAILABLE.wire)
    }

    /** Stop everything: stop the event loop, then server status OFF. */
    fun goOffline() {
        store.availabilityOnline = false
        DriverEventService.stop(appContext)
        postStatus(DriverStatus.OFF.wire)
    }

    /** On cold start when already logged in: resume the loop + available status. */
    fun resumeIfOnline() {
        // Both conditions are required; an online flag left from a logged-out session starts
        // nothing.
        if (store.isLoggedIn() && store.availabilityOnline) {
            DriverEventService.start(appContext)
            postStatus(DriverStatus.AVAILABLE.wire)
        }
    }

    private fun postStatus(status: String) {
        scope.launch {
            // Failures are swallowed with no retry, so the server status can lag the local flag.
            runCatching { ApiClient.driverApi(store).setStatus(StatusRequest(status)) }
        }
    }
}
