package ai.dorlenor.driver.api

import kotlinx.serialization.Serializable

/**
 * `TrustDeviceRequest` body pre rozhodnutie o dovere k zariadeniu.
 *
 * Wire shape:
 * ```
 * { "choice": "trust" }   // alebo "public"
 * ```
 */
@Serializable
public data class TrustDeviceRequest(
        /// `"trust"` alebo `"public"`.
        val choice: String,
) {
    /**
     * The two `choice` values the wire shape allows; `choice` is a plain String, so pass one of
     * these.
     */
    public companion object {
        public const val PUBLIC: String = "public"
        public const val TRUST: String = "trust"
    }
}
