package ai.dorlenor.driver.alarm

/**
 * Oscillator shapes rendered by [ToneSynth].
 */
enum class Waveform {
    /**
     * The order and names are kept in sync with the oscillator's `when`, which must cover every
     * entry.
     */
    SINE,
    TRIANGLE,
    SQUARE,
    SAWTOOTH,
}
