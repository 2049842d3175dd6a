/*
 * Plays a short acknowledgement tone at maximum notification volume, then frees the ToneGenerator
 * on the main looper shortly after the tone ends.
 */
package ai.dorlenor.driver.ui

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/** Android [TonePlayer] backed by [ToneGenerator] on `STREAM_NOTIFICATION`. */
object SystemTonePlayer : TonePlayer {

    private const val TONE = ToneGenerator.TONE_PROP_ACK
    private const val TONE_MS = 200
    /**
     * At 250 ms, the release comes after the 200 ms tone has finished, so the release does not cut
     * it short.
     */
    private const val RELEASE_DELAY_MS = 250L

    override fun playTripTaken() {
        // If the generator cannot be created, the method returns without sound or error.
        val generator = try {
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
        } catch (e: Throwable) {
            null
        } ?: return
        TripTone.playThenRelease(
            play = { generator.startTone(TONE, TONE_MS) },
            release = { runCatching { generator.release() } },
            schedule = { action ->
                Handler(Looper.getMainLooper()).postDelayed(action, RELEASE_DELAY_MS)
            },
        )
    }
}
