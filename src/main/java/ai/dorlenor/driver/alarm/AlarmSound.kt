package ai.dorlenor.driver.alarm

/**
 * The booking alarm sounds. [ToneSynth] renders one [periodS]-long period of [tones]; [id] is
 * what the booking-tone setting stores.
 */
enum class AlarmSound(val id: String, val periodS: Double, val tones: List<ToneSpec>) {
    NOVA(
        "nova", 1.2,
        listOf(
            ToneSpec.tone(0.0, 880.0, 0.18, 0.8, Waveform.SINE),
            ToneSpec.tone(0.22, 1175.0, 0.18, 0.8, Waveform.SINE),
            ToneSpec.tone(0.44, 1568.0, 0.3, 0.8, Waveform.TRIANGLE),
        ),
    ),
    PULSE(
        "pulse", 1.0,
        listOf(
            ToneSpec.tone(0.0, 660.0, 0.12, 0.6, Waveform.SQUARE),
            ToneSpec.tone(0.2, 660.0, 0.12, 0.6, Waveform.SQUARE),
            ToneSpec.tone(0.4, 660.0, 0.12, 0.6, Waveform.SQUARE),
        ),
    ),
    SIREN(
        "siren", 1.6,
        listOf(
            ToneSpec.sweep(0.0, 600.0, 1200.0, 0.7, 0.5),
            ToneSpec.sweep(0.8, 1200.0, 600.0, 0.7, 0.5),
        ),
    ),
    CHIME(
        "chime", 2.0,
        listOf(
            ToneSpec.tone(0.0, 1046.0, 1.2, 0.7, Waveform.TRIANGLE),
            ToneSpec.tone(0.3, 784.0, 1.4, 0.6, Waveform.SINE),
        ),
    );

    companion object {
        /** The sound stored under [id], or [NOVA] for an unknown one. */
        fun byId(id: String): AlarmSound = entries.firstOrNull { it.id == id } ?: NOVA
    }
}
