package ai.dorlenor.driver.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * The decoded driver SSE stream.
 *
 * Two event types are recognised:
 *
 *  - [Booked] — `event: book_event_received`.
 *  - [Confirmed] — `event: booked_confirmed`.
 *
 * Unknown frames decode to null.
 *
 * The event type comes from the SSE event name or, failing that, the payload's
 * `type` field; course details sit in a nested `course` object.
 */
sealed interface DriverEvent {
    val eventId: String

    data class Booked(
        override val eventId: String,
        val plate: String,
        val pickup: String?,
        val delivery: String?,
        val equipment: String?,
    ) : DriverEvent

    data class Confirmed(
        override val eventId: String,
        val plate: String,
    ) : DriverEvent

    companion object {
        const val TYPE_BOOKED = "book_event_received"
        const val TYPE_CONFIRMED = "booked_confirmed"

        private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

        /**
         * Decode one SSE frame. [frame] carries the SSE `event:` name (if any)
         * and the raw `data:` payload; the nested `type`/`event_id`/`plate`/
         * `course` fields live in the JSON. Returns null for any frame we can't
         * interpret (unknown type, malformed JSON, or missing required fields).
         */
        fun decode(frame: SseFrame): DriverEvent? = decode(frame.event, frame.data)

        /** Same logic over the two raw strings. */
        fun decode(eventName: String?, data: String?): DriverEvent? {
            if (data.isNullOrBlank()) return null
            // Malformed JSON or a non-object root yields null instead of throwing.
            val root = runCatching { json.parseToJsonElement(data).jsonObject }.getOrNull() ?: return null
            // The event type is in the SSE name when present, else nested in `type`.
            val type = eventName?.takeIf { it.isNotBlank() && it != SseParser.DEFAULT_EVENT }
                ?: root.str("type")
            return when (type) {
                TYPE_BOOKED -> {
                    val eventId = root.str("event_id") ?: return null
                    val plate = root.str("plate") ?: return null
                    // A missing or non-object course leaves pickup, delivery and equipment null;
                    // the event is still emitted.
                    val course = runCatching { root["course"]?.jsonObject }.getOrNull()
                    Booked(
                        eventId = eventId,
                        plate = plate,
                        pickup = course.courseStr("pickup"),
                        delivery = course.courseStr("delivery"),
                        equipment = course.courseStr("equipment"),
                    )
                }
                TYPE_CONFIRMED -> {
                    val eventId = root.str("event_id") ?: return null
                    // Unlike Booked, a missing plate does not drop the frame; it becomes an empty
                    // string.
                    Confirmed(eventId = eventId, plate = root.str("plate").orEmpty())
                }
                else -> null // ignore unknown types
            }
        }

        /**
         * Blank and JSON null values count as absent, and a non-primitive value (object or array)
         * yields null rather than throwing.
         */
        private fun JsonObject.str(key: String): String? =
            runCatching { this[key]?.jsonPrimitive?.contentOrNull }.getOrNull()?.takeIf { it.isNotBlank() }

        private fun JsonObject?.courseStr(key: String): String? =
            runCatching { this?.get(key)?.jsonPrimitive?.contentOrNull }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
