/*
 * Unit checks, with no Android runtime, of the pure rules the services and screens use. They cover
 * location post outcomes, heartbeat timing, stream reconnect backoff, update gating, assignment
 * notices and pre-auth paths. They also cover SSE parsing, event decoding, event dedup and tone
 * synthesis. Each expected value works an edge of its rule: a cap, a reset, an empty or malformed
 * input.
 */
package ai.dorlenor.driver

import ai.dorlenor.driver.alarm.AlarmSound
import ai.dorlenor.driver.alarm.ToneSynth
import ai.dorlenor.driver.api.UnauthorizedInterceptor
import ai.dorlenor.driver.location.LocationPostPolicy
import ai.dorlenor.driver.location.PostDecision
import ai.dorlenor.driver.net.DriverEvent
import ai.dorlenor.driver.net.EventDedup
import ai.dorlenor.driver.net.HeartbeatPolicy
import ai.dorlenor.driver.net.SseFrame
import ai.dorlenor.driver.net.SseParser
import ai.dorlenor.driver.net.StreamBackoff
import ai.dorlenor.driver.ui.AssignmentDiff
import ai.dorlenor.driver.update.UpdatePolicy
import kotlin.math.ceil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, one group per part. */
class RulesTest {

    @Test
    fun locationPostPolicyStopsOnAuthFailuresAndBacksOffOtherwise() {
        assertEquals(PostDecision.Proceed, LocationPostPolicy.decide(204, null, 3))
        // A 401 stops even when a retry delay is given, so auth failures never back off.
        assertEquals(PostDecision.StopUnauthorized, LocationPostPolicy.decide(401, 10, 0))
        assertEquals(PostDecision.StopForbidden, LocationPostPolicy.decide(403, null, 0))
        // A Retry-After of 120 s becomes 120 000 ms whatever the attempt count.
        assertEquals(PostDecision.BackOff(120_000), LocationPostPolicy.decide(429, 120, 4))
        // An hour-long Retry-After is capped at MAX_RETRY_AFTER_MS.
        assertEquals(PostDecision.BackOff(LocationPostPolicy.MAX_RETRY_AFTER_MS), LocationPostPolicy.decide(429, 3_600, 0))
        // Without a header the delay comes from the attempt count: attempt 2 gives 60 s.
        assertEquals(PostDecision.BackOff(60_000), LocationPostPolicy.decide(429, null, 2))
        assertEquals(PostDecision.BackOff(LocationPostPolicy.MAX_BACKOFF_MS), LocationPostPolicy.decide(503, null, 5))
        // Attempt 400 still gives the cap, so large counts cannot overflow the delay.
        assertEquals(PostDecision.BackOff(LocationPostPolicy.MAX_BACKOFF_MS), LocationPostPolicy.decide(500, null, 400))
        // Whitespace around the number is trimmed.
        assertEquals(30L, LocationPostPolicy.parseRetryAfterSeconds(" 30 "))
        assertNull(LocationPostPolicy.parseRetryAfterSeconds("-1"))
        // Negative and HTTP-date values both yield null, so only plain non-negative seconds are
        // honoured.
        assertNull(LocationPostPolicy.parseRetryAfterSeconds("Wed, 21 Oct 2026 07:28:00 GMT"))
    }

    @Test
    fun heartbeatsAreDueOncePerIntervalAndWaitAtMostOne() {
        // A last heartbeat of 0 counts as never sent, so the first one is due at once.
        assertTrue(HeartbeatPolicy.isDue(0, 5))
        assertFalse(HeartbeatPolicy.isDue(100_000, 129_999))
        // Due at exactly 30 s after the last one and not a millisecond earlier.
        assertTrue(HeartbeatPolicy.isDue(100_000, 130_000))
        // The delay is last plus 30 s minus now: 100 000 + 30 000 - 110 000 = 20 000.
        assertEquals(20_000L, HeartbeatPolicy.delayUntilNextMs(100_000, 110_000))
        // A last heartbeat later than now, as after a clock change, waits one full interval, never
        // more.
        assertEquals(HeartbeatPolicy.INTERVAL_MS, HeartbeatPolicy.delayUntilNextMs(200_000, 110_000))
        // Overdue heartbeats wait 0 ms, never a negative delay.
        assertEquals(0L, HeartbeatPolicy.delayUntilNextMs(100_000, 200_000))
    }

    @Test
    fun streamBackoffDoublesToItsCapAndResetsAfterAHealthyConnection() {
        // Attempt 5 gives 1 000 × 2^4 = 16 000; attempt 6 would be 32 000 and is cut to the 30 000
        // cap.
        assertEquals(16_000L, StreamBackoff.capExponential(1_000, 30_000, 5))
        assertEquals(30_000L, StreamBackoff.capExponential(1_000, 30_000, 6))
        // A huge attempt count still returns the cap rather than overflowing.
        assertEquals(30_000L, StreamBackoff.capExponential(1_000, 30_000, 100_000))
        // The identity rng removes jitter, so the delays are exact.
        val backoff = StreamBackoff(rng = { it })
        assertEquals(listOf(1_000L, 2_000L, 4_000L), List(3) { backoff.onFailureDelayMs() })
        // A stream that lived under 3 000 ms counts as a failure and continues the series with 8
        // 000.
        assertEquals(8_000L, backoff.onStreamEndDelayMs(2_999))
        // A stream of 3 000 ms or longer was healthy: the series resets to its base, and the next
        // failure starts again at 1 000.
        assertEquals(1_000L, backoff.onStreamEndDelayMs(3_000))
        assertEquals(1_000L, backoff.onFailureDelayMs())
    }

    @Test
    fun updatePolicyGatesChecksDownloadsAndDigests() {
        // Case and surrounding whitespace are ignored.
        assertTrue(UpdatePolicy.shaMatches(" AB12 \n", "ab12"))
        // Blank digests never match, even each other.
        assertFalse(UpdatePolicy.shaMatches(" ", " "))
        assertFalse(UpdatePolicy.shaMatches(null, "ab12"))
        assertFalse(UpdatePolicy.shaMatches("ab12", "ab13"))
        assertTrue(UpdatePolicy.isForced(9, 10))
        assertFalse(UpdatePolicy.isForced(10, 10))
        assertTrue(UpdatePolicy.updateAvailable(9, 10))
        assertFalse(UpdatePolicy.updateAvailable(10, 10))
        // A version may be tried MAX_ATTEMPTS_PER_VERSION times; a newer version than the failing
        // one starts with a fresh budget.
        assertTrue(UpdatePolicy.shouldAttemptDownload(11, 11, UpdatePolicy.MAX_ATTEMPTS_PER_VERSION - 1))
        assertFalse(UpdatePolicy.shouldAttemptDownload(11, 11, UpdatePolicy.MAX_ATTEMPTS_PER_VERSION))
        assertTrue(UpdatePolicy.shouldAttemptDownload(12, 11, UpdatePolicy.MAX_ATTEMPTS_PER_VERSION))
        // Due once a full interval has passed since the last check.
        assertTrue(UpdatePolicy.shouldCheck(UpdatePolicy.DEFAULT_CHECK_INTERVAL_MS, 0))
        assertFalse(UpdatePolicy.shouldCheck(UpdatePolicy.DEFAULT_CHECK_INTERVAL_MS - 1, 0))
    }

    @Test
    fun assignmentDiffAnnouncesOnlyWhatIsNewlyAssigned() {
        // Names and plates are compared trimmed, so padding alone is no change.
        assertNull(AssignmentDiff.noticeMessage(AssignmentDiff.detect("Northwind", "NW-1", " Northwind ", "NW-1 ")))
        // Losing a vehicle is not announced.
        assertNull(AssignmentDiff.noticeMessage(AssignmentDiff.detect("Northwind", "NW-1", "Northwind", null)))
        // A new plate is announced trimmed.
        assertEquals(
            "You've been assigned vehicle NW-2.",
            AssignmentDiff.noticeMessage(AssignmentDiff.detect("Northwind", "NW-1", "Northwind", " NW-2")),
        )
        // Joining and getting a vehicle together become one message.
        assertEquals(
            "You've joined Northwind and been assigned vehicle NW-1.",
            AssignmentDiff.noticeMessage(AssignmentDiff.detect(null, null, "Northwind", "NW-1")),
        )
        // A new company with the same plate mentions only the company.
        assertEquals("You've joined Westline.", AssignmentDiff.noticeMessage(AssignmentDiff.detect("Northwind", "NW-1", "Westline", "NW-1")))
    }

    @Test
    fun onlySignInCallsArePreAuth() {
        // Paths under login count too, but login-history does not, so matching goes by whole path
        // segment rather than string prefix.
        assertTrue(UnauthorizedInterceptor.isPreAuthPath("/api/driver/login"))
        assertTrue(UnauthorizedInterceptor.isPreAuthPath("/api/driver/login/token"))
        assertTrue(UnauthorizedInterceptor.isPreAuthPath("/api/driver/email-otp/resend"))
        assertFalse(UnauthorizedInterceptor.isPreAuthPath("/api/driver/login-history"))
        assertFalse(UnauthorizedInterceptor.isPreAuthPath("/api/driver/me"))
    }

    @Test
    fun sseParserDispatchesDataBlocksOnly() {
        val parser = SseParser()
        // Comment lines and blocks without data dispatch nothing. Data lines are joined by
        // newlines with one leading space stripped. A bare "data" line gives empty data under the
        // default event name, message.
        val lines = listOf(
            ": keep-alive", "", "event: ping", "retry: 10", "", "event: book_event_received",
            "data: {\"a\":1,", "data:  \"b\":2}", "", "data", "",
        )
        assertEquals(
            listOf(SseFrame("book_event_received", "{\"a\":1,\n \"b\":2}"), SseFrame("message", "")),
            lines.mapNotNull(parser::offer),
        )
    }

    @Test
    fun driverEventsDecodeFromTheEventNameOrTheirType() {
        assertEquals(
            DriverEvent.Booked("e1", "NW-1", "Reno", "Boise", null),
            DriverEvent.decode("book_event_received", """{"event_id":"e1","plate":"NW-1","course":{"pickup":"Reno","delivery":"Boise"}}"""),
        )
        // A message frame is typed by its type field; a course that is not an object leaves pickup
        // and delivery null.
        assertEquals(
            DriverEvent.Booked("e2", "NW-1", null, null, null),
            DriverEvent.decode("message", """{"type":"book_event_received","event_id":"e2","plate":"NW-1","course":"x"}"""),
        )
        // A booking needs both an event id and a plate; missing or null ones give null.
        assertNull(DriverEvent.decode("book_event_received", """{"event_id":"e3"}"""))
        assertNull(DriverEvent.decode("book_event_received", """{"event_id":null,"plate":"NW-1"}"""))
        // A confirmation without a plate decodes with an empty plate; decode also takes a whole
        // frame.
        assertEquals(DriverEvent.Confirmed("e3", ""), DriverEvent.decode(SseFrame("booked_confirmed", """{"event_id":"e3"}""")))
        assertNull(DriverEvent.decode("booked_confirmed", "{not json"))
        // Malformed JSON and unknown event names both give null rather than throwing.
        assertNull(DriverEvent.decode("driver_moved", """{"event_id":"e4"}"""))
    }

    @Test
    fun eventDedupSurfacesABookingOnceAndResolvesOnlyWhatItSurfaced() {
        // Remembers at most two ids.
        val dedup = EventDedup(maxRemembered = 2)
        assertTrue(dedup.shouldSurfaceBooked("a"))
        assertFalse(dedup.shouldSurfaceBooked("a"))
        assertTrue(dedup.shouldResolveConfirmed("a"))
        assertFalse(dedup.shouldResolveConfirmed("a"))
        // A confirmation for a booking that was never surfaced is not resolved.
        assertFalse(dedup.shouldResolveConfirmed("b"))
        // Once b's confirmation has been seen, a booking for b is not surfaced either.
        assertFalse(dedup.shouldSurfaceBooked("b"))
        // Blank ids are never surfaced.
        assertFalse(dedup.shouldSurfaceBooked(" "))
        dedup.shouldSurfaceBooked("c")
        dedup.shouldSurfaceBooked("d")
        // Adding c and d pushes a and b out of the two-slot memory, so a surfaces again.
        assertTrue(dedup.shouldSurfaceBooked("a"))
    }

    @Test
    fun toneSynthRendersOnePeriodOfEachSoundWithinRange() {
        for (sound in AlarmSound.entries) {
            val pcm = ToneSynth.render(sound)
            // Each sound renders exactly one period, rounded up to whole samples, and reaches
            // beyond ±1 000 both ways.
            assertEquals(ceil(sound.periodS * ToneSynth.SAMPLE_RATE).toInt(), pcm.size)
            assertTrue(pcm.any { it > 1_000 } && pcm.any { it < -1_000 })
            // Rendering is deterministic: two renders of a sound are identical.
            assertTrue(pcm.contentEquals(ToneSynth.render(sound)))
        }
        // Nova's last note ends at 0.74 s; the rest of its period is silent.
        assertTrue(ToneSynth.render(AlarmSound.NOVA).drop((0.75 * ToneSynth.SAMPLE_RATE).toInt()).all { it.toInt() == 0 })
        // An unknown id falls back to NOVA.
        assertEquals(AlarmSound.NOVA, AlarmSound.byId("unknown"))
    }
}
