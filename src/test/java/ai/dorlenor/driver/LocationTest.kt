/*
 * Drives location sharing end to end. It toggles the switch on home and runs the LocationService
 * the app started. Fixes are fed straight into the service's private callback, and the test checks
 * what the backend received. Permission dialogs are answered through the activity's last recorded
 * request.
 */
package ai.dorlenor.driver

import ai.dorlenor.driver.AppHarness.Companion.EMAIL
import ai.dorlenor.driver.location.LocationService
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import stubs.DriverTestRunner

@RunWith(DriverTestRunner::class)
class LocationTest {
    @get:Rule(order = 0) val harness = AppHarness()
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * A getter, so each read picks up the driver record's current state in the backend.
     */
    private val driver get() = harness.backend.driver(EMAIL)

    private fun toggleSharing() = compose.onNodeWithText("Location sharing").performClick()

    private fun startedLocationService() = harness.startedService(compose, LocationService::class.java)

    /** Hands the running service's location callback a fix, as the platform would. */
    private fun deliverFix(service: LocationService, lat: Double, lon: Double) {
        // The callback is private to the service, so it is reached by reflection under this field
        // name.
        val callback = LocationService::class.java.getDeclaredField("locationCallback")
            .apply { isAccessible = true }.get(service) as LocationCallback
        // Accuracy 8f is what later shows up as "8.0" in the posted fix.
        callback.onLocationResult(LocationResult.create(listOf(Location("gps").apply { latitude = lat; longitude = lon; accuracy = 8f })))
    }

    @Test
    fun sharingPostsFixesUntilTheServerForbidsItAndSwitchingOffStopsIt() {
        shadowOf(harness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Sharing starts off, so the first toggle is the one that turns it on.
        harness.store.locationSharingEnabled = false
        harness.signIn()
        harness.launch()
        compose.waitForText("Tracking: Off")
        toggleSharing()
        compose.waitForText("Tracking: On")
        // Turning sharing on also records the driver's consent on the server.
        assertEquals(true, driver.consent)
        // A tone is played once sharing has started.
        compose.waitFor { ShadowToneGenerator.getPlayedTones().isNotEmpty() }

        // Runs the service with the very intent the app used; create and startCommand go through
        // its start lifecycle, and get returns the instance.
        val service = Robolectric.buildService(LocationService::class.java, startedLocationService()).create().startCommand(0, 1).get()
        deliverFix(service, 39.53, -119.81)
        compose.waitFor { driver.locations.size == 1 }
        assertEquals("39.53", driver.locations.single()["lat"].toString())
        assertEquals("8.0", driver.locations.single()["accuracy"].toString())

        // With company tracking off, the next fix's post is refused, and the service stops itself.
        harness.backend.setCompanyTracking("c-northwind", false)
        deliverFix(service, 39.6, -119.9)
        compose.waitFor { shadowOf(service).isStoppedBySelf }
        compose.waitForText("Location sharing was stopped: your company does not allow it right now.")

        toggleSharing()
        compose.waitFor { !driver.trackingEnabled }
        assertFalse(harness.store.locationSharingEnabled)
        // The last recorded stop must be the location service, triggered by switching sharing off.
        assertEquals(LocationService::class.java.name, generateSequence { shadowOf(harness.app).nextStoppedService }.last().component!!.className)
    }

    @Test
    fun withoutPermissionItAsksAndTellsOfADenial() {
        harness.signIn()
        val scenario = harness.launch()
        compose.waitForText("Tracking: Off")
        // Denies the request the app raised on launch with sharing off.
        answerPermission(scenario, PackageManager.PERMISSION_DENIED)
        compose.waitForText("Location permission was denied, so your location is not shared.")

        toggleSharing()
        toggleSharing()
        shadowOf(harness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // This answer goes to the request raised by the toggles above; granting it turns tracking
        // on and starts the service.
        answerPermission(scenario, PackageManager.PERMISSION_GRANTED)
        compose.waitForText("Tracking: On")
        startedLocationService()
    }

    /**
     * Waits for idle so the request has been made. It then asserts that only fine location was
     * asked for, and feeds the result back as the platform would.
     */
    private fun answerPermission(scenario: androidx.test.core.app.ActivityScenario<MainActivity>, result: Int) {
        compose.waitForIdle()
        scenario.onActivity { activity: Activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
    }
}
