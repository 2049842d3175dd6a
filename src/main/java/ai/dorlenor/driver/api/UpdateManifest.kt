/*
 * Serializable update description where only versionCode must be present.
 */
package ai.dorlenor.driver.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key min_supported fills minSupported, which defaults to 0 when absent.
 */
@Serializable
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String? = null,
    val url: String? = null,
    val sha256: String? = null,
    @SerialName("min_supported") val minSupported: Int = 0,
    val notes: String? = null,
)
