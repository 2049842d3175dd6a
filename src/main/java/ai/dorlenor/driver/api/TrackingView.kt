package ai.dorlenor.driver.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `TrackingView` vista preferencie sledovaneho stavu.
 *
 * Vsetky polia su volitelne (default `null`), na wire ako `{tracking_enabled,
 * consent, source, updated_at, capture_allowed}`.
 *
 * @property trackingEnabled Ci je sledovanie zapnute.
 * @property consent Ci driver dal suhlas so sledovanim.
 * @property source Provenancia posledneho write-u.
 * @property updatedAt Timestamp posledneho write-u.
 * @property captureAllowed Ci je zaznam povoleny.
 */
@Serializable
public data class TrackingView(
        @SerialName("tracking_enabled") val trackingEnabled: Boolean? = null,
        val consent: Boolean? = null,
        val source: String? = null,
        @SerialName("updated_at") val updatedAt: Double? = null,
        @SerialName("capture_allowed") val captureAllowed: Boolean? = null,
)
