package ai.dorlenor.driver.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request to leave a company.
 *
 * The field is serialized under the snake_case name `company_id`.
 */
@Serializable
data class LeaveCompanyRequest(
    @SerialName("company_id") val companyId: String? = null,
)
