package ai.dorlenor.driver

import ai.dorlenor.driver.api.ApiClient
import ai.dorlenor.driver.auth.AuthRepository
import ai.dorlenor.driver.auth.SessionStore
import ai.dorlenor.driver.location.TrackingSignals
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend

/** One test's world: the backend stand-in, the app pointed at it, and its MainActivity. */
class AppHarness : ExternalResource() {
    lateinit var backend: StubBackend
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val store: SessionStore get() = SessionStore.get(app)

    override fun before() {
        restartProcess()
        TrackingSignals.clear()
        backend = StubBackend().start()
        store.baseUrl = backend.url
    }

    override fun after() {
        scenarios.forEach { it.close() }
        backend.close()
    }

    /** Drops what a process keeps in memory; only what the app persisted survives. */
    fun restartProcess() {
        SessionStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ApiClient::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(ApiClient, null)
    }

    /** A new MainActivity, as the launcher or a link starts it; the one before is closed. */
    fun launch(link: String? = null): ActivityScenario<MainActivity> {
        scenarios.forEach { it.close() }
        val intent = Intent(app, MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        return ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }
    }

    /** The intent that started [service], as the host saw it. */
    fun startedService(compose: ComposeTestRule, service: Class<*>): Intent {
        var intent: Intent? = null
        compose.waitFor {
            intent = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == service.name }
            intent != null
        }
        return intent!!
    }

    fun signIn() = runBlocking { AuthRepository(store).login(EMAIL, PASSWORD) }

    companion object {
        const val EMAIL = "ana.driver@example.com"
        const val PASSWORD = "correct-horse-battery"
    }
}

/**
 * Compose's test rule, with effects resumed on the main thread as on a device (its default
 * dispatcher resumes them on whichever thread finished the awaited work).
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(StandardTestDispatcher())

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits with the main thread running its queue, as a device's would. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) =
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
