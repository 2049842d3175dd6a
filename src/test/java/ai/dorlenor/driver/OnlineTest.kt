/*
 * Covers the online mode that makes the app receive bookings through DriverEventService. Going
 * online starts the service, going offline stops it, and a cold start resumes it from the
 * persisted flag. Bookings pushed by the backend post one notification per event id and play an
 * alarm until confirmed. Audio is observed as PCM buffers written to AudioTrack, and settings
 * change the sound, its replay and whether it plays at all.
 */
package ai.dorlenor.driver

import ai.dorlenor.driver.AppHarness.Companion.EMAIL
import ai.dorlenor.driver.alarm.AlarmSound
import ai.dorlenor.driver.alarm.ToneSynth
import ai.dorlenor.driver.net.DriverEventService
import android.app.NotificationManager
import android.media.AudioTrack
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import stubs.DriverTestRunner

@RunWith(DriverTestRunner::class)
class OnlineTest {
    @get:Rule(order = 0) val harness = AppHarness()
    @get:Rule(order = 1) val compose = appComposeRule()

    /**
     * Re-read on each access so each check sees the current notification list.
     */
    private val notifications get() = shadowOf(harness.app.getSystemService(NotificationManager::class.java))
    /**
     * Only notifications on the booking channel count, not the service's own.
     */
    private val bookings get() = notifications.allNotifications.filter { it.channelId == DriverEventService.BOOKING_CHANNEL_ID }
    /** Each PCM buffer the app wrote, with the track it went to. */
    private val written = Collections.synchronizedList(mutableListOf<Pair<AudioTrack, Int>>())

    private fun click(text: String) {
        // Waits for the text first, so a click never runs before the screen shows it.
        compose.waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    /** Goes online from home and runs the event service as the host would. */
    private fun goOnline() {
        harness.signIn()
        harness.launch()
        compose.waitForText("You are offline.")
        click("Online for bookings")
        val intent = harness.startedService(compose, DriverEventService::class.java)
        // The test builds and starts the event service itself, with the intent the app asked the
        // host to start.
        Robolectric.buildService(DriverEventService::class.java, intent).create().startCommand(0, 1)
        compose.waitFor { harness.backend.listening(EMAIL) }
        // Registered only once the backend sees the stream, so buffers counted below come from
        // bookings.
        ShadowAudioTrack.addAudioDataListener { track, data, _ -> written += track to data.size }
    }

    @Test
    fun goingOnlineStartsTheEventServiceOfflineStopsItAndAColdStartResumesIt() {
        harness.signIn()
        harness.launch()
        click("Online for bookings")
        compose.waitForText("You are online and receive bookings.")
        assertTrue(harness.store.availabilityOnline)
        compose.waitFor { harness.backend.driver(EMAIL).status == "available" }
        harness.startedService(compose, DriverEventService::class.java)

        click("Online for bookings")
        compose.waitForText("You are offline.")
        compose.waitFor { harness.backend.driver(EMAIL).status == "off" }
        // Drains every recorded stop and looks for the event service among them.
        assertTrue(generateSequence { shadowOf(harness.app).nextStoppedService }.any { it.component!!.className == DriverEventService::class.java.name })

        click("Online for bookings")
        harness.startedService(compose, DriverEventService::class.java)
        // Status is cleared, so "available" seen again can only come from the cold start below.
        harness.backend.driver(EMAIL).status = null
        harness.restartProcess()
        harness.launch()
        // The persisted online flag makes a fresh launch start the event service again.
        harness.startedService(compose, DriverEventService::class.java)
        compose.waitFor { harness.backend.driver(EMAIL).status == "available" }
    }

    @Test
    fun aBookingNotifiesOnceAndAlarmsUntilItsConfirmation() {
        goOnline()
        // A recorded heartbeat shows the service is up before bookings are pushed.
        compose.waitFor { harness.backend.driver(EMAIL).lastHeartbeatAt != null }
        harness.backend.pushBooking(EMAIL, "ev-1", "NW-4521", "Reno, NV", "Boise, ID")
        // The same event id twice must give one notification.
        harness.backend.pushBooking(EMAIL, "ev-1", "NW-4521", "Reno, NV", "Boise, ID")
        compose.waitFor { bookings.size == 1 }
        assertEquals("Reno, NV → Boise, ID", bookings.single().extras.getString("android.text"))
        // Two or more buffers show the alarm repeats rather than playing once.
        compose.waitFor { written.size >= 2 }

        harness.backend.pushConfirmation(EMAIL, "ev-1", "NW-4521")
        compose.waitFor { bookings.isEmpty() }
        val played = written.size
        Thread.sleep(1_500)
        // No buffer arrives during 1.5 s after confirmation, so the alarm stopped with the
        // notification.
        assertEquals(played, written.size)
        // All replays went to one track.
        assertEquals(1, written.map { it.first }.distinct().size)
    }

    @Test
    fun bookingSettingsChooseTheSoundItsReplayAndTurnTheAlarmOff() {
        goOnline()
        click("Booking alerts")
        click("siren")
        // Clicking the switch turns replay off, as the stored setting confirms.
        click("Replay until confirmed")
        assertEquals("siren", harness.store.bookingToneId)
        assertFalse(harness.store.bookingReplayUntilConfirm)

        harness.backend.pushBooking(EMAIL, "ev-1", "NW-4521", null, null)
        compose.waitFor { written.size == 1 }
        // The listener sees bytes, two per 16-bit sample, so one full siren period was written
        // once.
        assertEquals(ToneSynth.render(AlarmSound.SIREN).size * 2, written.single().second)
        // Without pickup and delivery, the text falls back to naming the plate.
        assertEquals("A load was booked for vehicle NW-4521.", bookings.single().extras.getString("android.text"))
        Thread.sleep(2_000)
        // With replay off, two seconds pass with no second buffer.
        assertEquals(1, written.size)

        click("Booking alarm")
        assertFalse(harness.store.bookingAlarmEnabled)
        harness.backend.pushBooking(EMAIL, "ev-2", "NW-4521", null, null)
        compose.waitFor { bookings.size == 2 }
        Thread.sleep(500)
        // With the alarm off, the second booking still notifies, but no new audio is written.
        assertEquals(1, written.size)
    }
}
