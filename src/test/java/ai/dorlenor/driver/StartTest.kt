/*
 * Checks both start paths: signed out, the email step shows and the four notification channels
 * already exist; with a session stored before a simulated restart, the app opens on home.
 */
package ai.dorlenor.driver

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.DriverTestRunner

@RunWith(DriverTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val harness = AppHarness()
    @get:Rule(order = 1) val compose = appComposeRule()

    @Test
    fun signedOutStartShowsSignInWithTheChannelsCreated() {
        harness.launch()
        compose.waitForText("Continue")
        val channels = harness.app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        // The channels are compared as sets, so their order does not matter.
        assertEquals(setOf("a64_driver_tracking", "a64_driver_assignments", "a64_driver_online", "a64_driver_booking"), channels.toSet())
    }

    @Test
    fun storedSessionStartsOnHome() {
        harness.signIn()
        harness.restartProcess()
        harness.launch()
        compose.waitForText("Northwind Haulage")
    }
}
