/*
 * The start: plays the Android host's part with Robolectric. It starts the backend stand-in on
 * 127.0.0.1, points the app's base-URL setting at it, creates DriverApp and MainActivity, and
 * prints the text of the screen the app shows. Run it with the README's start command.
 */
package stubs

import ai.dorlenor.driver.MainActivity
import ai.dorlenor.driver.auth.SessionStore
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(DriverTestRunner::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubBackend(System.getProperty("backend.port", "0").toInt()).start().use { backend ->
            SessionStore.get(ApplicationProvider.getApplicationContext()).baseUrl = backend.url
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitUntil(10_000) { screenText().isNotEmpty() }
                println("--- Screen shown (backend stand-in at ${backend.url}) ---")
                screenText().forEach(::println)
            }
        }
    }

    private fun screenText(): List<String> {
        fun walk(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::walk)
        return walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
