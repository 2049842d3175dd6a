package ai.dorlenor.driver.ui

sealed interface LoginUiState {
    data object Loading : LoginUiState

    /**
     * Content holds one Step; email defaults to empty, error and message to null.
     */
    data class Content(
        val step: Step,
        val email: String = "",
        val submitting: Boolean = false,
        val error: String? = null,
        val message: String? = null,
    ) : LoginUiState

    data class Error(val message: String) : LoginUiState

    enum class Step { EMAIL, PASSWORD, OTP }
}
