package ai.dorlenor.driver

import ai.dorlenor.driver.auth.AuthRepository
import ai.dorlenor.driver.auth.DriverDeepLink
import ai.dorlenor.driver.auth.SessionStore
import ai.dorlenor.driver.location.TrackingController
import ai.dorlenor.driver.net.AvailabilityController
import ai.dorlenor.driver.ui.ForcedUpdateScreen
import ai.dorlenor.driver.ui.theme.DorlenorDriverTheme
import ai.dorlenor.driver.update.UpdateChecker
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Single-activity host. Owns the dependency graph (session store, auth repo, tracking controller,
 * availability controller, update checker) for the Compose nav host.
 *
 * The activity also owns the inbound deep link: it is parsed from the launch intent and from
 * onNewIntent and forwarded into [deepLink] for the NavHost to consume.
 */
class MainActivity : ComponentActivity() {

    /**
     * Parsed inbound deep link, shared into the Compose graph via a StateFlow. Null when no link is
     * pending.
     */
    val deepLink = MutableStateFlow<DriverDeepLink?>(null)

    /**
     * On recreation the same intent is parsed again, so the flow is refilled with a link that may
     * already have been handled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These are locals of onCreate, so the whole graph is rebuilt each time the activity is
        // recreated, such as on rotation. The application context keeps them from holding this
        // activity.
        val sessionStore = SessionStore.get(applicationContext)
        val authRepository = AuthRepository(sessionStore)
        val trackingController = TrackingController(applicationContext, sessionStore)
        val availabilityController = AvailabilityController(applicationContext, sessionStore)
        val updateChecker = UpdateChecker(applicationContext, sessionStore)

        // Resume the persistent "online" service if the driver was online when the app was killed.
        // Best-effort: failures are ignored.
        runCatching { availabilityController.resumeIfOnline() }

        // Capture the inbound link from the launch intent.
        deepLink.value = DriverDeepLink.parse(intent?.data?.toString())

        // Launch update check; a forced target sets UpdateChecker.forcedUpdate, which routes the UI
        // to ForcedUpdateScreen below.
        lifecycleScope.launch { runCatching { updateChecker.runLaunchCheck() } }

        // The update check runs asynchronously, so the NavHost shows first until the flow turns
        // true.
        setContent {
            DorlenorDriverTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // A forced update gates the app: this branch sits above the NavHost so no nav
                    // route is reachable while the flow reports a forced update.
                    val forcedUpdate = updateChecker.forcedUpdate.collectAsState().value
                    // If this turns true while the NavHost is shown, the NavHost leaves
                    // composition and its remembered state is discarded.
                    if (forcedUpdate) {
                        ForcedUpdateScreen(updateChecker)
                    } else {
                        DriverNavHost(
                            sessionStore,
                            authRepository,
                            trackingController,
                            availabilityController,
                            deepLink,
                        )
                    }
                }
            }
        }
    }

    /**
     * A link opened while the activity is running is delivered here. Update the intent and the
     * deepLink flow.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later reads of intent, including after recreation, see this link instead of the launch
        // one.
        setIntent(intent)
        // Replaces any pending link, even when the new intent carries no data.
        deepLink.value = DriverDeepLink.parse(intent.data?.toString())
    }
}
