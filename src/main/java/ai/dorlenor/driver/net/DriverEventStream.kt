package ai.dorlenor.driver.net

import ai.dorlenor.driver.api.ApiClient
import ai.dorlenor.driver.auth.SessionStore
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import okhttp3.Request

/**
 * Long-lived driver SSE stream (`GET /api/driver/me/events`). This client
 * only delivers decoded [DriverEvent] signals to its caller.
 */
class DriverEventStream(
    private val store: SessionStore,
    private val backoff: StreamBackoff = StreamBackoff(),
) {
    /** Runs forever (until the calling scope is cancelled), reconnecting
     *  with [StreamBackoff]. Each frame that decodes to a [DriverEvent]
     *  surfaces through [onEvent]; frames that don't decode are skipped.
     *  An exception thrown by [onEvent] itself is contained (the frame is
     *  dropped, the stream stays alive).
     *
     *  Reads via OkHttp streaming + [SseParser]. */
    suspend fun run(onEvent: (DriverEvent) -> Unit) {
        while (currentCoroutineContext().isActive) {
            val oneConnection = runCatching { connectAndRead(onEvent) }
            // runCatching also catches cancellation; this rethrows it once the scope is cancelled,
            // before any backoff sleep starts.
            currentCoroutineContext().ensureActive()
            val delayMs = oneConnection.fold(
                onSuccess = { connectedMs -> backoff.onStreamEndDelayMs(connectedMs) },
                onFailure = { error ->
                    if (error is CancellationException) throw error
                    backoff.onFailureDelayMs()
                },
            )
            // A jitter draw of 0 reconnects immediately.
            if (delayMs > 0) delay(delayMs)
        }
    }

    /** One connection lifetime; returns how long it stayed connected before
     *  ending (EOF or cancellation), or 0 without a body — failures propagate
     *  as exceptions. */
    private suspend fun connectAndRead(onEvent: (DriverEvent) -> Unit): Long {
        val url = "${store.baseUrl.trimEnd('/')}/api/driver/me/events"
        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .get()
            .build()
        // Each connection gets a fresh call, and the finally block cancels it however the read
        // ends.
        val call = ApiClient.streamingClient(store).newCall(request)
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("SSE HTTP ${response.code}")
                // A bodiless response reports 0 ms connected, which the backoff counts as a
                // failure because it is below its clean threshold.
                val body = response.body ?: return 0L
                // Timing starts only after a successful response, so time spent connecting is not
                // counted as uptime.
                val connectedAt = System.nanoTime()
                // BufferedReader#readLine() accepts \n, \r\n and a lone \r as
                // terminators, so it covers the full SSE line-ending matrix.
                val reader = body.charStream().buffered()
                val parser = SseParser()
                while (currentCoroutineContext().isActive) {
                    val line = reader.readLine() ?: break // EOF = clean end
                    val frame = parser.offer(line) ?: continue
                    val event = DriverEvent.decode(frame) ?: continue
                    runCatching { onEvent(event) }
                }
                // Nanoseconds to milliseconds: 4_500_000_000 ns of uptime reports 4500.
                return (System.nanoTime() - connectedAt) / 1_000_000
            }
        } finally {
            // Cancels the call on every exit path; a failure here is ignored.
            runCatching { call.cancel() }
        }
    }
}
