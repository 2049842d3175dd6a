/*
 * Runs a sign-in flow as a sequence of steps held in one state flow. It starts at the email step,
 * moves to the password step, and may go on to a one-time-code step. Each public action reads the
 * current email from that state, marks it as submitting, and then calls AuthRepository in
 * viewModelScope. The result either replaces the state with a new Content for the next step or the
 * same step, or sends a one-off Authenticated event through a buffered channel. submitPassword and
 * submitOtp rely on an earlier submitEmail having stored the email; otherwise they send an empty
 * one.
 */
package ai.dorlenor.driver.ui

import ai.dorlenor.driver.auth.AuthRepository
import ai.dorlenor.driver.auth.SessionStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Drives the sign-in conversation: email → sign-in link OR password form →
 * optional OTP step. On success emits an Authenticated event.
 */
class LoginViewModel(
    private val auth: AuthRepository,
    private val store: SessionStore,
) : ViewModel() {

    private val _uiState = MutableStateFlow<LoginUiState>(
        LoginUiState.Content(step = LoginUiState.Step.EMAIL),
    )
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * A buffered channel holds events sent while no one is collecting, and receiveAsFlow hands
     * each event to a single collector, so Authenticated is delivered once rather than replayed.
     */
    private val _events = Channel<LoginEvent>(Channel.BUFFERED)
    val events: Flow<LoginEvent> = _events.receiveAsFlow()

    /**
     * This is null whenever the current state is not a Content, and callers then fall back to an
     * empty email.
     */
    private val content: LoginUiState.Content?
        get() = _uiState.value as? LoginUiState.Content

    fun submitEmail(email: String) {
        val normalized = AuthText.normalizeEmail(email)
        // The raw input is kept in the error state, so the user sees what they typed rather than
        // the normalized form.
        if (!AuthText.looksLikeEmail(normalized)) {
            _uiState.value = LoginUiState.Content(
                step = LoginUiState.Step.EMAIL,
                email = email,
                error = "Please enter a valid email.",
            )
            return
        }
        _uiState.value = LoginUiState.Content(
            step = LoginUiState.Step.PASSWORD,
            email = normalized,
        )
    }

    fun backToEmail() {
        // This keeps the stored email but drops any error, message or submitting flag, because it
        // builds a fresh Content.
        _uiState.value = LoginUiState.Content(
            step = LoginUiState.Step.EMAIL,
            email = content?.email ?: "",
        )
    }

    /** Password sign-in. */
    fun submitPassword(password: String) {
        val email = content?.email.orEmpty()
        // The submitting flag is set synchronously before launch, so the UI reflects it before the
        // network call starts.
        markSubmitting()
        viewModelScope.launch {
            when (val outcome = auth.login(email, password)) {
                is AuthRepository.AuthOutcome.Success -> _events.send(LoginEvent.Authenticated)
                // The email is carried into the OTP step so that later steps can still read it
                // from content.
                AuthRepository.AuthOutcome.OtpRequired ->
                    _uiState.value = LoginUiState.Content(step = LoginUiState.Step.OTP, email = email)
                is AuthRepository.AuthOutcome.Error ->
                    showError(LoginUiState.Step.PASSWORD, email, "Sign in failed. Please check your details and try again.")
            }
        }
    }

    /**
     * A 401 whose message says "no pending challenge" or "not authenticated"
     * means the sign-in session is gone, so sign-in restarts from the email
     * step. Any other error is a normal retry.
     */
    private fun isSessionExpired(e: AuthRepository.AuthOutcome.Error): Boolean =
        e.code == 401 &&
            (e.message?.contains("no pending challenge", ignoreCase = true) == true ||
                e.message?.contains("not authenticated", ignoreCase = true) == true)

    /** Submits the OTP code; on success the trust-device choice is sent best-effort. */
    fun submitOtp(code: String, trustDevice: Boolean) {
        val email = content?.email.orEmpty()
        markSubmitting()
        viewModelScope.launch {
            when (val outcome = auth.submitOtp(code)) {
                is AuthRepository.AuthOutcome.Success -> {
                    // A failure to record the trust-device choice is swallowed, so sign-in still
                    // completes with Authenticated.
                    runCatching { auth.trustDevice(trustDevice) }
                    _events.send(LoginEvent.Authenticated)
                }
                is AuthRepository.AuthOutcome.Error ->
                    if (isSessionExpired(outcome)) {
                        // An expired challenge cannot be retried with a new code, so the flow
                        // restarts at the email step with the email prefilled.
                        _uiState.value = LoginUiState.Content(
                            step = LoginUiState.Step.EMAIL,
                            email = email,
                            message = "Your sign-in session expired. Please sign in again.",
                        )
                    } else {
                        showError(LoginUiState.Step.OTP, email, "That code wasn't accepted. Please check it and try again.")
                    }
                else -> showError(LoginUiState.Step.OTP, email, "Unexpected response.")
            }
        }
    }

    /** Best-effort "email me a new code". */
    fun resendOtp() {
        // Errors are discarded and the state is left unchanged, so the UI gets no feedback from
        // this call.
        viewModelScope.launch { runCatching { auth.resendOtp() } }
    }

    /** Requests a sign-in link for the current email. */
    fun requestLink() {
        val email = content?.email.orEmpty()
        markSubmitting()
        viewModelScope.launch {
            // The result is ignored, so the confirmation does not reveal whether the email matched
            // an account.
            runCatching { auth.requestLink(email) }
            // Same confirmation whatever the outcome of the request.
            _uiState.value = LoginUiState.Content(
                step = LoginUiState.Step.PASSWORD,
                email = email,
                message = "If the details match a driver, a sign-in link has been sent.",
            )
        }
    }

    private fun markSubmitting() {
        // This does nothing when the state is not Content, so no submitting flag appears in that
        // case.
        val current = content ?: return
        _uiState.value = current.copy(submitting = true, error = null, message = null)
    }

    private fun showError(step: LoginUiState.Step, email: String, message: String) {
        // This builds a new Content instead of copying, so the submitting flag and any message
        // return to their defaults.
        _uiState.value = LoginUiState.Content(step = step, email = email, error = message)
    }

    companion object {
        fun factory(auth: AuthRepository, store: SessionStore): ViewModelProvider.Factory =
            viewModelFactory { initializer { LoginViewModel(auth, store) } }
    }
}
