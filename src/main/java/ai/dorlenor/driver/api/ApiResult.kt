package ai.dorlenor.driver.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so responses missing any key still decode.
 */
@Serializable
data class ApiResult(
    val ok: Boolean? = null,
    val revoked: Int? = null,
    @SerialName("company_id") val companyId: String? = null,
    val message: String? = null,
    val error: String? = null,
)
