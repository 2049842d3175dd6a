package ai.dorlenor.driver.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import retrofit2.Response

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

/** The `error` text of a non-2xx reply, whose body() is null; null when absent or unreadable. */
fun Response<*>.errorText(): String? =
    runCatching { ApiClient.json.decodeFromString<ApiResult>(errorBody()!!.string()).error }.getOrNull()
