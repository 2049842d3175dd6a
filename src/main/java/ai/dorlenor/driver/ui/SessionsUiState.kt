package ai.dorlenor.driver.ui

import ai.dorlenor.driver.api.SessionInfo

/** UI state for the sessions list. */
sealed interface SessionsUiState {
    data object Loading : SessionsUiState

    /**
     * An empty sessions list is valid content, separate from Loading and Error.
     */
    data class Content(
        val sessions: List<SessionInfo>,
        /** True while an action is in flight. */
        val busy: Boolean = false,
        /** Optional notice message. */
        val notice: String? = null,
    ) : SessionsUiState

    data class Error(val message: String) : SessionsUiState
}
