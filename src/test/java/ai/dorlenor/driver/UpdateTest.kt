/*
 * Exercises the app's update flow against builds published on the harness backend. The first test
 * raises the minimum supported version to gate the app, checks that the download opens the build's
 * URL, and then lowers the floor so the gate lifts. The second lets the app fetch a newer build
 * and commit it through Robolectric's package installer, then answers with a consent request. It
 * then serves damaged bytes until three failures are recorded, and shows that a later check
 * downloads nothing more.
 */
package ai.dorlenor.driver

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller
import stubs.DriverTestRunner

@RunWith(DriverTestRunner::class)
class UpdateTest {
    @get:Rule(order = 0) val harness = AppHarness()
    @get:Rule(order = 1) val compose = appComposeRule()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun belowMinSupportedTheAppIsGatedUntilTheFloorIsLowered() {
        harness.backend.publishBuild(10, "0.6.0", "build 10".toByteArray())
        harness.backend.setMinSupported(10)
        harness.launch()
        compose.waitForText("Update required")
        assertEquals(10, harness.store.cachedMinSupported)
        click("Download the update")
        // The activity the app started must carry the manifest URL of build 10.
        assertEquals("${harness.backend.url}downloads/driver-10.apk", shadowOf(harness.app).nextStartedActivity.dataString)

        harness.backend.setMinSupported(9)
        click("Check again")
        // "New driver?" is on the sign-in screen, so the gate is gone.
        compose.waitForText("New driver?")
    }

    @Test
    fun aNewerBuildIsInstalledAndABadDownloadIsTriedThreeTimesAtMost() {
        // Taken before the app runs: Robolectric makes the package manager lazily and unguarded,
        // so the app's worker thread and the test could otherwise each get one of their own.
        val installer = harness.app.packageManager.packageInstaller
        harness.backend.publishBuild(10, "0.6.0", "build 10".toByteArray())
        harness.launch()
        // The platform answers a committed session through its status IntentSender: here it needs
        // the driver's consent, which the receiver asks for.
        val statusReceiver = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("statusReceiver").apply { isAccessible = true }
        var status: IntentSender? = null
        // Polls until the app has exactly one session and the shadow holds its status receiver.
        compose.waitFor {
            status = installer.allSessions.singleOrNull()
                ?.let { statusReceiver.get(Shadow.extract(installer.openSession(it.sessionId))) as IntentSender? }
            status != null
        }
        val consent = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Answers as the platform would, with STATUS_PENDING_USER_ACTION and the consent intent,
        // which the app must then start.
        status!!.sendIntent(
            harness.app, 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, consent),
            null, null,
        )
        // Drains every started activity until one has the consent action; generateSequence stops
        // at the first null.
        compose.waitFor { generateSequence { shadowOf(harness.app).nextStartedActivity }.any { it.action == consent.action } }

        harness.backend.publishBuild(11, "0.6.1", "build 11".toByteArray())
        // The manifest keeps build 11's digest, so every download of these bytes fails the check.
        harness.backend.replaceApk("damaged".toByteArray())
        repeat(3) { attempt ->
            harness.store.lastUpdateCheckAt = 0
            harness.launch()
            // attempt runs from 0 to 2, so the failure count must reach 1, 2 and then 3.
            compose.waitFor { harness.store.updateFailedCount == attempt + 1 }
        }
        assertEquals(11, harness.store.lastFailedUpdateVersion)
        // Only the session for build 10 exists: no damaged download reached the installer.
        assertEquals(1, installer.allSessions.size)

        val downloads = harness.backend.apkDownloads
        harness.backend.setMinSupported(5)
        harness.store.lastUpdateCheckAt = 0
        harness.launch()
        compose.waitFor { harness.store.cachedMinSupported == 5 }
        // Once the new floor has been cached, the check has finished; the pause gives any download
        // time to start, and the unchanged count shows that build 11 was not fetched a fourth
        // time.
        Thread.sleep(500)
        assertEquals(downloads, harness.backend.apkDownloads)
    }
}
