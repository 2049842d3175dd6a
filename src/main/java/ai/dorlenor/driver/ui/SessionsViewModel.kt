package ai.dorlenor.driver.ui

import ai.dorlenor.driver.api.ApiClient
import ai.dorlenor.driver.api.DriverApi
import ai.dorlenor.driver.api.LeaveCompanyRequest
import ai.dorlenor.driver.api.errorText
import ai.dorlenor.driver.auth.SessionStore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the sessions screen: lists the user's device sessions and runs
 * two account actions:
 * - sign out of all other devices → [revokeOtherSessions]
 * - leave the company → [leaveCompany]
 *
 * After either action the list is reloaded and the outcome is shown as a notice.
 */
class SessionsViewModel(private val store: SessionStore) : ViewModel() {

    /**
     * Because this is a getter, `driverApi(store)` is called on every access, not once.
     */
    private val api: DriverApi get() = ApiClient.driverApi(store)

    private val _uiState = MutableStateFlow<SessionsUiState>(SessionsUiState.Loading)
    val uiState: StateFlow<SessionsUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    /** (Re)fetch the session list. */
    fun load() {
        // Replacing the state with Loading also discards any shown notice.
        _uiState.value = SessionsUiState.Loading
        viewModelScope.launch {
            runCatching { api.listSessions() }
                .onSuccess { response ->
                    // HTTP error statuses do not throw; they show as the Error state too.
                    _uiState.value = if (response.isSuccessful) {
                        SessionsUiState.Content(response.body()?.sessions ?: emptyList())
                    } else {
                        SessionsUiState.Error(response.errorText() ?: "Could not load sessions.")
                    }
                }
                .onFailure { throwable ->
                    _uiState.value = SessionsUiState.Error(
                        throwable.message ?: "Could not load sessions.",
                    )
                }
        }
    }

    /** Sign out of all other sessions, then reload with the outcome as a notice. */
    fun revokeOtherSessions() {
        // Only acts on loaded content. Taps during Loading or Error are ignored.
        val current = _uiState.value as? SessionsUiState.Content ?: return
        // Marks the screen busy and clears any earlier notice before the request starts.
        _uiState.value = current.copy(busy = true, notice = null)
        viewModelScope.launch {
            runCatching { api.revokeOtherSessions() }
                .onSuccess { response ->
                    val notice = when {
                        // HTTP error statuses do not throw, so they arrive in `onSuccess` and need
                        // this check. Only thrown exceptions reach `onFailure`. A missing
                        // `revoked` count shows as 0.
                        response.isSuccessful ->
                            "Signed out ${response.body()?.revoked ?: 0} other device(s)."
                        else ->
                            response.errorText() ?: "Could not sign out other devices."
                    }
                    reloadWithNotice(notice)
                }
                .onFailure { throwable ->
                    failWithNotice(throwable.message ?: "Could not sign out other devices.")
                }
        }
    }

    /**
     * Leave the company, then reload the list with the outcome as a notice.
     * A backend refusal is shown as the error it returns.
     */
    fun leaveCompany() {
        val current = _uiState.value as? SessionsUiState.Content ?: return
        _uiState.value = current.copy(busy = true, notice = null)
        viewModelScope.launch {
            runCatching { api.leaveCompany(LeaveCompanyRequest()) }
                .onSuccess { response ->
                    val body = response.body()
                    // Success needs both a 2xx status and `ok == true`. A 2xx reply with `ok`
                    // false or no body falls through to the error text.
                    if (response.isSuccessful && body?.ok == true) {
                        reloadWithNotice("You have left the company.")
                    } else {
                        reloadWithNotice(body?.error ?: response.errorText() ?: "Could not leave the company.")
                    }
                }
                .onFailure { throwable ->
                    failWithNotice(throwable.message ?: "Could not leave the company.")
                }
        }
    }

    /** Dismiss the one-shot result banner. */
    fun dismissNotice() {
        // Does nothing unless content is shown.
        val current = _uiState.value as? SessionsUiState.Content ?: return
        _uiState.value = current.copy(notice = null)
    }

    /** Reload the list after an action, then attach [notice] to the fresh content. */
    private fun reloadWithNotice(notice: String) {
        viewModelScope.launch {
            runCatching { api.listSessions() }
                .onSuccess { response ->
                    _uiState.value = SessionsUiState.Content(
                        sessions = response.body()?.sessions ?: emptyList(),
                        notice = notice,
                    )
                }
                .onFailure {
                    // Even if the reload fails, keep the action notice visible.
                    _uiState.value = SessionsUiState.Content(emptyList(), notice = notice)
                }
        }
    }

    /** Show [message] as an action failure while keeping the current list. */
    private fun failWithNotice(message: String) {
        // If the state is no longer Content, for example after `load()` switched it to Loading,
        // the message is dropped.
        val current = _uiState.value as? SessionsUiState.Content ?: return
        _uiState.value = current.copy(busy = false, notice = message)
    }

    companion object {
        /** Factory that builds the ViewModel with the given [store]. */
        fun factory(store: SessionStore): ViewModelProvider.Factory =
            viewModelFactory { initializer { SessionsViewModel(store) } }
    }
}
