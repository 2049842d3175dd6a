/*
 * Renders one period of an AlarmSound by adding each tone's samples into a double buffer, then
 * scaling by MASTER, clamping and converting to 16-bit values. Each tone keeps its own running
 * phase, sweeps exponentially when its start and end frequencies differ, and is shaped by an
 * envelope with a linear attack and an exponential fade.
 */
package ai.dorlenor.driver.alarm

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Deterministically renders an [AlarmSound] to 16-bit mono PCM
 * entirely in app code.
 */
object ToneSynth {
    const val SAMPLE_RATE = 44100
    private const val MASTER = 0.6
    private const val ATTACK_S = 0.004
    private const val FLOOR = 0.0001

    /** Renders one period of [sound] at [sampleRate] Hz, mixing all of its tones. */
    fun render(sound: AlarmSound, sampleRate: Int = SAMPLE_RATE): ShortArray {
        val period = sound.periodS
        // At least one sample is produced even for a zero period; 0.5 s at 44100 Hz gives 22050
        // samples.
        val n = max(ceil(period * sampleRate).toInt(), 1)
        val mix = DoubleArray(n)
        for (tone in sound.tones) {
            val start = (tone.startS * sampleRate).toInt().coerceAtLeast(0)
            // A tone shorter than one sample still writes one sample.
            val count = (tone.durS * sampleRate).toInt().coerceAtLeast(1)
            val sweep = tone.freqEnd != tone.freqStart
            var phase = 0.0
            for (i in 0 until count) {
                val abs = start + i
                if (abs >= n) break      // clip to the period boundary
                val localT = i.toDouble() / sampleRate
                val sampleFreq = if (sweep)
                    // Exponential sweep: halfway through, 440 to 880 Hz gives 440 × 2^0.5 ≈ 622
                    // Hz.
                    tone.freqStart * (tone.freqEnd / tone.freqStart).pow(localT / tone.durS)
                else tone.freqStart
                // Accumulating the phase keeps the waveform continuous while the frequency
                // changes.
                phase += 2.0 * PI * sampleFreq / sampleRate
                mix[abs] += oscillator(tone.wave, phase) * envelope(localT, tone.durS, tone.gain)
            }
        }
        // Clamping stops overlapping tones whose sum exceeds full scale from wrapping around.
        return ShortArray(n) { i ->
            val s = (mix[i] * MASTER).coerceIn(-1.0, 1.0)
            (s * Short.MAX_VALUE).toInt().toShort()
        }
    }

    private fun oscillator(wave: Waveform, phase: Double): Double = when (wave) {
        Waveform.SINE -> sin(phase)
        Waveform.TRIANGLE -> (2.0 / PI) * asin(sin(phase))
        Waveform.SQUARE -> if (sin(phase) >= 0) 1.0 else -1.0
        Waveform.SAWTOOTH -> ((phase % (2.0 * PI)) / (2.0 * PI)) * 2.0 - 1.0
    }

    private fun envelope(localT: Double, durS: Double, gain: Double): Double {
        if (localT >= durS) return 0.0
        // Linear attack from FLOOR to gain over ATTACK_S, then an exponential fade to FLOOR by durS.
        if (localT < ATTACK_S) {
            val frac = (localT / ATTACK_S).coerceIn(0.0, 1.0)
            return FLOOR + (gain - FLOOR) * frac
        }
        // The max keeps the divisor positive when durS is no longer than ATTACK_S.
        val tau = (localT - ATTACK_S) / (max(durS - ATTACK_S, 1e-6))
        val t = tau.coerceIn(0.0, 1.0)
        // Interpolates geometrically from gain to FLOOR; with gain 1 and t = 0.5 the level is
        // 0.01.
        return gain * exp(ln(FLOOR / gain) * t)
    }
}
