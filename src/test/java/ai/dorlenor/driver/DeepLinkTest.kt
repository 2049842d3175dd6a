/*
 * Starts the activity from links carrying backend-issued tokens for sign-in, password setting and
 * invitations. It checks where each link lands, both on the screen and in the backend's records.
 * The last test shows that a 401 on a background call drops the session and its cookies.
 */
package ai.dorlenor.driver

import ai.dorlenor.driver.AppHarness.Companion.EMAIL
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.DriverTestRunner

@RunWith(DriverTestRunner::class)
class DeepLinkTest {
    @get:Rule(order = 0) val harness = AppHarness()
    @get:Rule(order = 1) val compose = appComposeRule()

    private val site = "https://driver.app.example"

    @Test
    fun signInLinkLandsOnHomeAndAUsedOneOnSignIn() {
        // The token is issued for the login purpose and this account; the test later reuses the
        // same link.
        val link = "$site/driver-login?token=${harness.backend.issueToken("login", EMAIL)}"
        val scenario = harness.launch(link)
        compose.waitForText("Northwind Haulage")
        // Turning the device re-creates the activity with the same intent; the used link is not taken again.
        harness.backend.assignVehicle(EMAIL, "NW-9000")
        // The new assignment is only announced after the re-created activity loads home again,
        // which proves the session survived the recreation.
        scenario.recreate()
        compose.waitForText("You've been assigned vehicle NW-9000.")

        harness.store.clearSession()
        // With the session cleared and memory dropped, the earlier token is used up, so the same
        // link must fall back to the sign-in screen.
        harness.restartProcess()
        harness.launch(link)
        compose.waitForText("New driver?")
        assertFalse(harness.store.isLoggedIn())
    }

    @Test
    fun setPasswordLinkNeedsEightMatchingCharactersThenGoesToSignIn() {
        harness.launch("$site/driver-set-password?token=${harness.backend.issueToken("set_password", EMAIL)}")
        compose.waitForText("Set your password")
        compose.onNodeWithText("Password").performTextReplacement("short")
        // Five characters are below the eight required, so the button stays disabled.
        compose.onNodeWithText("Set password").assertIsNotEnabled()
        compose.onNodeWithText("Password").performTextReplacement("new-password-1")
        compose.onNodeWithText("Confirm password").performTextReplacement("new-password-2")
        // Two passwords of valid length that differ show the mismatch error instead of being
        // submitted.
        compose.waitForText("The passwords do not match.")
        compose.onNodeWithText("Confirm password").performTextReplacement("new-password-1")
        compose.onNodeWithText("Set password").performClick()
        compose.waitForText("New driver?")
        assertEquals("new-password-1", harness.backend.driver(EMAIL).password)
    }

    @Test
    fun invitationLinkJoinsTheCompanyThenGoesToSignIn() {
        // Starts without a company, so the company id set after acceptance can only come from the
        // invitation.
        harness.backend.driver(EMAIL).companyId = null
        harness.launch("$site/driver-accept?token=${harness.backend.issueToken("invitation", EMAIL, "c-northwind")}")
        compose.waitForText("Invitation accepted. Sign in to continue.")
        assertEquals("c-northwind", harness.backend.driver(EMAIL).companyId)
        compose.onNodeWithText("Continue").performClick()
        compose.waitForText("New driver?")
    }

    @Test
    fun anUnauthorizedCallAfterSignInReturnsToSignIn() {
        harness.signIn()
        harness.launch()
        compose.waitForText("Northwind Haulage")
        // The backend ends every session of this account, so the next authenticated call gets a
        // 401.
        harness.backend.endSessions(EMAIL)
        // Moving the test clock lets home's timed refresh make that call.
        compose.mainClock.advanceTimeBy(25_000)
        compose.waitForText("New driver?")
        assertFalse(harness.store.isLoggedIn())
        assertEquals(null, harness.store.loadCookieBlob())
    }
}
