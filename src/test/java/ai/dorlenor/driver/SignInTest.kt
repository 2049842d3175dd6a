/*
 * Drives the sign-in screens end to end with Compose test actions against the harness's backend:
 * the email step, password, emailed codes, an expired challenge, the sign-in link and sign-up.
 * Each test launches the app through the harness and then waits on text the screens show. The
 * harness rule (order 0) wraps the compose rule. toCodeStep builds on toPasswordStep by first
 * turning on emailed codes for the driver, so the password step then leads to the code screen
 * instead of home.
 */
package ai.dorlenor.driver

import ai.dorlenor.driver.AppHarness.Companion.EMAIL
import ai.dorlenor.driver.AppHarness.Companion.PASSWORD
import ai.dorlenor.driver.api.PersistentCookieJar
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.DriverTestRunner

@RunWith(DriverTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val harness = AppHarness()
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * performTextReplacement replaces the field's whole text, so typing a second password into the
     * same field leaves only the second value.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun toPasswordStep() {
        harness.launch()
        // The surrounding spaces check that the address is trimmed before the greeting with EMAIL,
        // which is awaited below, can appear.
        type("Email", " Ana.Driver@Example.com ")
        click("Continue")
        compose.waitForText("Signing in as $EMAIL")
    }

    private fun toCodeStep() {
        // Turning on emailed codes for this driver makes the password step lead to the code screen
        // rather than home.
        harness.backend.driver(EMAIL).emailOtp = true
        toPasswordStep()
        type("Password", PASSWORD)
        click("Sign in")
        compose.waitForText("Enter the code we sent to $EMAIL.")
    }

    @Test
    fun passwordSignInLandsOnHomeAndTheSessionSurvivesARestart() {
        harness.launch()
        type("Email", "not-an-email")
        click("Continue")
        compose.waitForText("Please enter a valid email.")
        toPasswordStep()
        type("Password", "wrong password")
        click("Sign in")
        compose.waitForText("Sign in failed. Please check your details and try again.")
        type("Password", PASSWORD)
        click("Sign in")
        compose.waitForText("Northwind Haulage")

        // After the simulated restart, all three stored parts of the session must still be there:
        // the login flag, the bearer token, and a CSRF token in the persisted cookie jar for host
        // 127.0.0.1.
        harness.restartProcess()
        assertTrue(harness.store.isLoggedIn())
        assertNotNull(harness.store.authToken)
        assertNotNull(PersistentCookieJar(harness.store).csrfToken("127.0.0.1"))
        harness.launch()
        compose.waitForText("NW-4521")
    }

    @Test
    fun emailedCodeSignsInAndSendsTheTrustChoice() {
        toCodeStep()
        val first = harness.backend.lastCode(EMAIL)!!
        // Picks a code that can never match the one just sent, so the first attempt is always
        // rejected: if "000000" was sent, "111111" is typed.
        type("Code", if (first == "000000") "111111" else "000000")
        click("Verify")
        compose.waitForText("That code wasn't accepted. Please check it and try again.")
        click("Send a new code")
        // The outbox then holds the first code and the resent one.
        compose.waitFor { harness.backend.outbox.size == 2 }
        type("Code", harness.backend.lastCode(EMAIL)!!)
        click("Verify")
        compose.waitForText("Northwind Haulage")
        // A single trusted device on the driver shows that a trust choice reached the backend
        // after the code was accepted.
        assertEquals(1, harness.backend.driver(EMAIL).trustedDevices.size)
    }

    @Test
    fun expiredCodeReturnsToTheEmailStep() {
        toCodeStep()
        // With the challenges cleared, even the right code fails; outbox.last() is the code that
        // was just sent.
        harness.backend.expireChallenges()
        type("Code", harness.backend.outbox.last().second)
        click("Verify")
        compose.waitForText("Your sign-in session expired. Please sign in again.")
        // "New driver?" marks the email step, so the app went back to the start.
        compose.onNodeWithText("New driver?").assertExists()
    }

    @Test
    fun forgotPasswordSendsASignInLink() {
        toPasswordStep()
        click("Forgot password? Email me a sign-in link")
        compose.waitForText("If the details match a driver, a sign-in link has been sent.")
        // lastCode returns the newest outbox entry, which here is the sign-in link rather than a
        // code.
        assertTrue(harness.backend.lastCode(EMAIL)!!.startsWith("https://driver.app.example/driver-login?token="))
    }

    @Test
    fun signUpSendsTheFormAndShowsTheSentText() {
        harness.launch()
        click("Create an account")
        type("First name", "Bo")
        type("Last name", "Rider")
        type("Email", "bo@example.com")
        type("Phone", "+15550199")
        click("Create my account")
        compose.waitForText("Thanks! We sent your details to the team and will email you.")
        // The stored JSON value prints with its quotes, hence the trim; single() also checks that
        // exactly one sign-up arrived.
        assertEquals("Rider", harness.backend.signups.single()["last_name"].toString().trim('"'))
    }
}
