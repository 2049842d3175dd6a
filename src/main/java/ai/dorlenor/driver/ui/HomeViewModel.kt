package ai.dorlenor.driver.ui

import ai.dorlenor.driver.api.ApiClient
import ai.dorlenor.driver.api.Assignment
import ai.dorlenor.driver.api.DriverMe
import ai.dorlenor.driver.api.DriverProfile
import ai.dorlenor.driver.api.LeaveCompanyRequest
import ai.dorlenor.driver.api.TrackingRequest
import ai.dorlenor.driver.api.TrackingView
import ai.dorlenor.driver.api.errorText
import ai.dorlenor.driver.auth.AuthRepository
import ai.dorlenor.driver.auth.SessionStore
import ai.dorlenor.driver.location.TrackingController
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
 * Drives the driver's home screen.
 *
 * Loads identity, the active assignment, tracking state and profile, and keeps
 * the location tracking in line with the server's tracking state.
 */
class HomeViewModel(
    private val auth: AuthRepository,
    private val tracking: TrackingController,
    private val store: SessionStore,
    /** Plays the "trip taken" tone. */
    private val tonePlayer: TonePlayer = SystemTonePlayer,
    /** Posts the assignment-change notification. */
    private val postAssignmentNotification: (title: String, body: String) -> Unit = { _, _ -> },
) : ViewModel() {

    // A getter, so every use calls driverApi(store) again instead of keeping one instance.
    private val api get() = ApiClient.driverApi(store)

    private val _uiState = MutableStateFlow<HomeUiState>(HomeUiState.Loading)
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    /** Loads (or re-loads from scratch) everything shown on Home. */
    fun load() = fetchAndApply(showLoading = true, overrideNotice = null)

    /** Re-pulls the latest data without showing the loading state. */
    fun refresh() = fetchAndApply(showLoading = false, overrideNotice = null)

    /** Fetches the latest data and applies it to the UI.
     *  [overrideNotice] replaces any generated status notice. */
    private fun fetchAndApply(showLoading: Boolean, overrideNotice: String?) {
        // refresh skips this, so the current content stays visible while the data loads.
        if (showLoading) _uiState.value = HomeUiState.Loading
        viewModelScope.launch {
            runCatching {
                // The four requests run one after another. Any thrown error fails the whole load,
                // while a null body is passed on as null.
                HomeLoad(
                    me = api.me().body(),
                    assignment = api.assignment().body(),
                    tracking = api.getTracking().body(),
                    profile = api.profile().body(),
                )
            }.onSuccess { data ->
                // Notice the user about company/vehicle changes since last open,
                // then remember the current state for the next comparison.
                val generatedNotice = detectAndNotifyAssignment(data.profile)
                _uiState.value = HomeUiState.Content(
                    me = data.me,
                    assignment = data.assignment,
                    tracking = data.tracking,
                    profile = data.profile,
                    notice = overrideNotice ?: generatedNotice,
                )
            }.onFailure { e ->
                // A refresh keeps the content shown; only a full load falls back to the error state.
                val shown = _uiState.value as? HomeUiState.Content
                _uiState.value = if (!showLoading && shown != null) {
                    shown.copy(busy = false, notice = overrideNotice ?: shown.notice)
                } else {
                    HomeUiState.Error(e.message ?: "Could not load your profile.")
                }
            }
        }
    }

    /** Compares the fresh assignments with what we last showed, posts a system
     *  notification on change, and persists the new values. Returns the notice
     *  text for the status banner (or null when nothing changed). */
    private fun detectAndNotifyAssignment(profile: DriverProfile?): String? {
        val company = profile?.company
        val plate = profile?.vehicle?.plate
        val change = AssignmentDiff.detect(
            previousCompany = store.lastSeenCompany,
            previousPlate = store.lastSeenPlate,
            currentCompany = company,
            currentPlate = plate,
        )
        val notice = AssignmentDiff.noticeMessage(change)
        if (notice != null) {
            postAssignmentNotification(AssignmentDiff.NOTIFICATION_TITLE, notice)
        }
        // Remember the current values for the next comparison.
        store.lastSeenCompany = company
        // Stored even when nothing changed, so each change is announced once. A null profile
        // stores nulls, and the next real values are compared against those.
        store.lastSeenPlate = plate
        return notice
    }

    /** Removes the driver from their company, then re-loads so the new
     *  state shows. A request error keeps the content and just surfaces
     *  the message. */
    fun leaveCompany() {
        // Does nothing unless content is showing, so it cannot act during Loading or Error.
        val current = _uiState.value as? HomeUiState.Content ?: return
        _uiState.value = current.copy(busy = true, notice = null)
        viewModelScope.launch {
            runCatching { api.leaveCompany(LeaveCompanyRequest()) }
                .onSuccess { response ->
                    val body = response.body()
                    // Success needs both an HTTP success and ok == true in the body; otherwise the
                    // server's error text is shown when present.
                    val notice = if (response.isSuccessful && body?.ok == true) {
                        "You have left the company."
                    } else {
                        body?.error ?: response.errorText() ?: "Could not leave the company."
                    }
                    // Re-load so the fresh state replaces the old.
                    fetchAndApply(showLoading = false, overrideNotice = notice)
                }
                .onFailure { e ->
                    // Keep the screen content; just show the failure.
                    val latest = _uiState.value as? HomeUiState.Content ?: current
                    _uiState.value = latest.copy(
                        busy = false,
                        notice = e.message ?: "Could not leave the company.",
                    )
                }
        }
    }

    /** Toggles the driver's location sharing "on the road". */
    fun setTracking(enabled: Boolean, hasLocationPermission: Boolean) {
        val current = _uiState.value as? HomeUiState.Content ?: return
        _uiState.value = current.copy(busy = true, notice = null)
        viewModelScope.launch {
            runCatching {
                val response = api.setTracking(
                    TrackingRequest(enabled, if (enabled) true else null)
                )
                // Re-reads the tracking state so the screen shows what the server holds, not what
                // was requested. If this read throws, the failure branch runs even though the set
                // call went through.
                response to api.getTracking().body()
            }.onSuccess { (response, view) ->
                val latest = _uiState.value as? HomeUiState.Content ?: current
                _uiState.value = latest.copy(tracking = view, busy = false)
                // Play the trip tone only when tracking was switched on and
                // the server accepted the request.
                if (enabled && response.isSuccessful) {
                    tonePlayer.playTripTaken()
                }
                // Runs after the state update so sync sees the fresh tracking view.
                reconcile(hasLocationPermission)
            }.onFailure { e ->
                val latest = _uiState.value as? HomeUiState.Content ?: current
                _uiState.value = latest.copy(
                    busy = false,
                    notice = e.message ?: "Could not update tracking.",
                )
            }
        }
    }

    /** Brings the location tracking in line with the server's tracking state
     *  (stops it when permission is missing). */
    fun reconcile(hasLocationPermission: Boolean) {
        val content = _uiState.value as? HomeUiState.Content ?: return
        if (!hasLocationPermission) {
            // Without permission, tracking stops whatever the server state is.
            tracking.stop()
        } else {
            tracking.sync(content.tracking)
        }
    }

    /**
     * Toggles the "Location Sharing" switch. ON sends the backend tracking
     * signal (exactly like [setTracking]); OFF reconciles the local tracking
     * first and then signals backend tracking off.
     */
    fun setLocationSharing(enabled: Boolean, hasLocationPermission: Boolean) {
        if (enabled) {
            setTracking(enabled = true, hasLocationPermission = hasLocationPermission)
        } else {
            // Reconcile local tracking before signalling the backend.
            reconcile(hasLocationPermission)
            setTracking(enabled = false, hasLocationPermission = hasLocationPermission)
        }
    }

    /** Surfaces a short action-feedback message. */
    fun showNotice(message: String) {
        val content = _uiState.value as? HomeUiState.Content ?: return
        _uiState.value = content.copy(notice = message)
    }

    /** Clears any transient action feedback. */
    fun dismissNotice() {
        val content = _uiState.value as? HomeUiState.Content ?: return
        _uiState.value = content.copy(notice = null)
    }

    fun signOut() {
        viewModelScope.launch {
            // Tracking stops before logout.
            tracking.stop()
            auth.logout()
        }
    }

    private data class HomeLoad(
        val me: DriverMe?,
        val assignment: Assignment?,
        val tracking: TrackingView?,
        val profile: DriverProfile?,
    )

    companion object {
        fun factory(
            auth: AuthRepository,
            tracking: TrackingController,
            store: SessionStore,
            postAssignmentNotification: (title: String, body: String) -> Unit = { _, _ -> },
        ): ViewModelProvider.Factory =
            viewModelFactory {
                // The tone player keeps its default here.
                initializer {
                    HomeViewModel(
                        auth,
                        tracking,
                        store,
                        postAssignmentNotification = postAssignmentNotification,
                    )
                }
            }
    }
}
