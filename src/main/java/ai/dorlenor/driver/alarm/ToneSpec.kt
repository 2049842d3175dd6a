package ai.dorlenor.driver.alarm

/**
 * One voice of an alarm: a waveform at `freqStart`, optionally
 * sweeping exponentially to `freqEnd` over `durS`, beginning `startS` into the
 * sound and held for `durS` seconds at `gain` amplitude.
 *
 * Plain constant notes are tones with `freqStart == freqEnd`.
 */
data class ToneSpec(
    val startS: Double,
    val freqStart: Double,
    val freqEnd: Double,
    val durS: Double,
    val gain: Double,
    val wave: Waveform,
) {
    /**
     * Sweeps render as freqStart * (freqEnd / freqStart)^(t / durS), so both ends should be
     * nonzero and share a sign. tone() sidesteps this by making the ends equal.
     */
    companion object {
        /** A constant-frequency note (no sweep). */
        fun tone(startS: Double, freq: Double, durS: Double, gain: Double, wave: Waveform) =
            ToneSpec(startS, freqStart = freq, freqEnd = freq, durS = durS, gain = gain, wave = wave)

        /** A frequency sweep from `f0` to `f1`, always on a sawtooth. */
        fun sweep(startS: Double, f0: Double, f1: Double, durS: Double, gain: Double) =
            ToneSpec(startS, freqStart = f0, freqEnd = f1, durS = durS, gain = gain, wave = Waveform.SAWTOOTH)
    }
}
