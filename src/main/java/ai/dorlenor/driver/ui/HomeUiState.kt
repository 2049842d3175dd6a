/*
 * Represents the home screen as exactly one of three cases: still loading, a failure with its
 * message, or loaded content.
 */
package ai.dorlenor.driver.ui

import ai.dorlenor.driver.api.Assignment
import ai.dorlenor.driver.api.DriverMe
import ai.dorlenor.driver.api.DriverProfile
import ai.dorlenor.driver.api.TrackingView

sealed interface HomeUiState {
    data object Loading : HomeUiState

    /**
     * Each data field is nullable, so any of them may be absent.
     */
    data class Content(
        val me: DriverMe?,
        val assignment: Assignment?,
        val tracking: TrackingView?,
        val profile: DriverProfile? = null,
        val busy: Boolean = false,
        /** پیام کوتاه برای نمایش به کاربر. */
        val notice: String? = null,
    ) : HomeUiState

    data class Error(val message: String) : HomeUiState
}
