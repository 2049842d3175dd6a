package ai.dorlenor.driver.net

/** One complete SSE frame (a dispatched event block). */
data class SseFrame(val event: String, val data: String)
