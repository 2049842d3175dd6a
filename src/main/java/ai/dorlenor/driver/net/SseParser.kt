package ai.dorlenor.driver.net

/**
 * Incremental `text/event-stream` parser for `event:`/`data:`/comment `:`
 * lines. The streaming connection is read a line at a time and fed here.
 * Callers pass whole text lines (terminators already stripped), and UTF-8
 * decoding happens upstream in OkHttp.
 */
class SseParser {
    private var eventName: String? = null
    private val data = StringBuilder()
    private var hasData = false

    /** Feeds one line WITHOUT its line terminator (as `BufferedReader`
     *  yields). Returns a completed [SseFrame] on the blank dispatch line,
     *  null otherwise. Comments, unknown fields and `retry` are ignored. */
    fun offer(line: String): SseFrame? {
        if (line.isEmpty()) {
            // Dispatch — but only a block that actually carried data
            // (data-less blocks reset per spec without emitting).
            if (!hasData) {
                reset()
                return null
            }
            // The event name falls back to "message" and, like the data, is cleared after each
            // dispatch.
            val frame = SseFrame(eventName ?: DEFAULT_EVENT, data.toString())
            reset()
            return frame
        }
        // Checked before the colon split, which would otherwise read this as an empty field name.
        if (line.startsWith(":")) return null // comment / keep-alive
        val colon = line.indexOf(':')
        // A bare line is a field with an empty value, so a lone "data" still yields a frame;
        // "data:  x" gives " x".
        val (field, value) = if (colon < 0) {
            line to ""
        } else {
            // At most one leading space after the colon is stripped.
            line.substring(0, colon) to line.substring(colon + 1).removePrefix(" ")
        }
        when (field) {
            "event" -> eventName = value
            "data" -> {
                // Multiple data lines join with \n per spec.
                if (hasData) data.append('\n')
                data.append(value)
                hasData = true
            }
            // "id", "retry" and unknown fields: ignored.
        }
        return null
    }

    private fun reset() {
        eventName = null
        data.setLength(0)
        hasData = false
    }

    companion object {
        const val DEFAULT_EVENT = "message"
    }
}
