package ai.dorlenor.driver.ui

/** Plays the trip-alert sound through the platform, and releases the audio
 *  resource once the tone has had time to finish. */
interface TonePlayer {
    /**
     * Plays the trip-taken alert. Nothing is returned to the caller.
     */
    fun playTripTaken()
}
