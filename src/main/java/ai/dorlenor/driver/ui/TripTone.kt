package ai.dorlenor.driver.ui

object TripTone {

    /**
     * Pequeño helper bien definido: toma una función `play` y una función `release`.
     * 1) llama a play()
     * 2) programa release() mediante `schedule`, aunque play() falle; por defecto en un hilo nuevo
     *
     * Acepta un `schedule` opcional para poder sustituir el planificador por defecto.
     */
    fun playThenRelease(
        play: () -> Unit,
        release: () -> Unit,
        schedule: (Runnable) -> Unit = { r -> Thread(r, "trip-tone-release").start() },
    ) {
        // release() is scheduled even when play() throws, and that exception still reaches the
        // caller afterwards.
        try {
            play()
        } finally {
            schedule {
                release()
            }
        }
    }
}
