/*
 * Runs the home screen against the backend after a real sign-in. It moves the test clock to drive
 * the background refresh that announces new assignments, and checks that the refresh survives an
 * unreachable server. It also covers the flows for leaving the company, managing sessions and
 * signing out. Service starts and stops and posted notifications are read through Robolectric
 * shadows.
 */
package ai.dorlenor.driver

import ai.dorlenor.driver.AppHarness.Companion.EMAIL
import ai.dorlenor.driver.location.LocationService
import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.ServerSocket
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.DriverTestRunner

@RunWith(DriverTestRunner::class)
class HomeTest {
    @get:Rule(order = 0) val harness = AppHarness()
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * Fails if the text is not already on screen; callers wait for it first.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Signs in before launching, so the activity starts straight on home rather than sign-in.
     */
    private fun openHome() {
        harness.signIn()
        harness.launch()
        compose.waitForText("Northwind Haulage")
    }

    @Test
    fun homeShowsTheDriverAndLoadAndAnnouncesANewVehicleOnce() {
        // Granted up front so the assignment notice can be posted as a notification as well as
        // shown on screen.
        shadowOf(harness.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(harness.app.getSystemService(NotificationManager::class.java))
        openHome()
        compose.waitForText("Ana Driver · $EMAIL")
        compose.waitForText("NW-4521")
        compose.waitForText("Pickup: Reno, NV", substring = true)

        harness.backend.assignVehicle(EMAIL, "NW-9000")
        compose.mainClock.advanceTimeBy(25_000)
        compose.waitForText("You've been assigned vehicle NW-9000.")
        // single() also proves exactly one notification was posted for the change.
        assertEquals("You've been assigned vehicle NW-9000.", notifications.allNotifications.single().extras.getString("android.text"))

        // Both the shadow's record and the system list are emptied, so any later post would show
        // up as a new entry.
        notifications.allNotifications.clear()
        harness.app.getSystemService(NotificationManager::class.java).cancelAll()
        compose.mainClock.advanceTimeBy(25_000)
        // The stored plate shows a later refresh has seen NW-9000; since it is already known,
        // nothing new may be posted.
        compose.waitFor { harness.store.lastSeenPlate == "NW-9000" }
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun aBackgroundRefreshThatCannotReachTheServerKeepsHomeShown() {
        openHome()
        // Port 0 picks a free port, and the socket closes at once, so nothing listens there and
        // the refresh's connection is refused immediately.
        harness.store.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        compose.mainClock.advanceTimeBy(25_000)
        // The refresh fails at once; give its outcome time to reach the screen.
        val settled = System.currentTimeMillis() + 1_000
        compose.waitFor { System.currentTimeMillis() > settled }
        compose.waitForText("Northwind Haulage")
        // No Retry button means the failed refresh did not replace home with an error view.
        assertEquals(0, compose.onAllNodesWithText("Retry").fetchSemanticsNodes().size)
    }

    @Test
    fun leavingTheCompanyFromHomeShowsItsNotice() {
        // An empty assignment object is what makes home show that no load is active.
        harness.backend.driver(EMAIL).assignment = JsonObject(emptyMap())
        openHome()
        compose.waitForText("No active load")
        click("Leave company")
        compose.waitForText("You have left the company.")
        compose.waitForText("Not in a company yet")
        compose.waitForText("No vehicle assigned")
    }

    @Test
    fun managingSessionsSignsOutOtherDevicesAndLeavesTheCompany() {
        // Two extra sessions: the list shows them as active next to the current one, and signing
        // them out leaves one.
        harness.backend.openSession(EMAIL)
        harness.backend.openSession(EMAIL)
        openHome()
        click("Manage sessions")
        compose.waitForText("Stage: current")
        assertEquals(2, compose.onAllNodesWithText("Stage: active").fetchSemanticsNodes().size)
        click("Sign out other devices")
        compose.waitForText("Signed out 2 other device(s).")
        assertEquals(1, harness.backend.sessionCount(EMAIL))
        click("Dismiss")
        // Waits for the notice to disappear so the next click works on the settled screen.
        compose.waitUntil { compose.onAllNodesWithText("Signed out 2 other device(s).").fetchSemanticsNodes().isEmpty() }
        click("Leave company")
        compose.waitForText("You have left the company.")
        assertNull(harness.backend.driver(EMAIL).companyId)
    }

    @Test
    fun sessionsTheServerFailsToListShowTheErrorWithRetry() {
        openHome()
        // Paths under gone/ are not served, so listing sessions fails while home stays loaded.
        harness.store.baseUrl = "${harness.backend.url}gone/"
        click("Manage sessions")
        compose.waitForText("Retry")
    }

    @Test
    fun signingOutStopsTrackingEndsTheSessionAndReturnsToSignIn() {
        openHome()
        // Home already stopped the location service once on load; only the stop from signing out counts.
        compose.waitForIdle()
        // Drains the stops recorded so far, so the next read sees only the one caused by signing
        // out.
        generateSequence { shadowOf(harness.app).nextStoppedService }.count()
        click("Sign out")
        compose.waitForText("New driver?")
        assertEquals(LocationService::class.java.name, shadowOf(harness.app).nextStoppedService.component!!.className)
        assertEquals(0, harness.backend.sessionCount(EMAIL))
        assertFalse(harness.store.isLoggedIn())
        assertNull(harness.store.loadCookieBlob())

        // After a fresh process start the app still opens on sign-in, so signing out persisted.
        harness.restartProcess()
        harness.launch()
        compose.waitForText("New driver?")
    }
}
