/*
 * Builds the home screen from HomeViewModel's state: Loading, Error with a retry, or Content. It
 * also runs the location permission flow: a switch or the first check launches the system request
 * and records in pending why it was asked, and the result is routed to the matching view-model
 * call. The sharing and availability switches keep local state for display. Sharing is also
 * written to SessionStore, while availability goes through AvailabilityController.
 */
package ai.dorlenor.driver.ui

import ai.dorlenor.driver.R
import ai.dorlenor.driver.auth.AuthRepository
import ai.dorlenor.driver.auth.SessionStore
import ai.dorlenor.driver.location.NotificationHelper
import ai.dorlenor.driver.location.TrackingController
import ai.dorlenor.driver.location.TrackingSignals
import ai.dorlenor.driver.location.TrackingStop
import ai.dorlenor.driver.net.AvailabilityController
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The driver's home: who they are, company, vehicle, the active load, location sharing and
 * availability, and the account actions.
 */
@Composable
fun HomeScreen(
    repository: AuthRepository,
    trackingController: TrackingController,
    availabilityController: AvailabilityController,
    onSessions: () -> Unit,
    onBookingSettings: () -> Unit,
) {
    val context = LocalContext.current
    // Looked up once and kept across recompositions.
    val store = remember { SessionStore.get(context) }
    // The factory is used only when no HomeViewModel exists yet for this owner, so the notify
    // callback comes from the first composition.
    val model: HomeViewModel = viewModel(
        factory = HomeViewModel.factory(repository, trackingController, store) { title, body ->
            NotificationHelper.notifyAssignment(context.applicationContext, title, body)
        },
    )
    val state by model.uiState.collectAsState()
    val stop by TrackingSignals.lastStop.collectAsState()
    // Seeded once; the switch updates it together with the store.
    var sharing by remember { mutableStateOf(store.locationSharingEnabled) }
    // Read from the controller only on first composition; after that, only the switch here changes
    // it.
    var online by remember { mutableStateOf(availabilityController.isOnline) }
    // Records which request is awaiting the permission result; a result that arrives with nothing
    // pending is ignored.
    var pending by remember { mutableStateOf<PendingLocationGrant?>(null) }
    var denied by remember { mutableStateOf(false) }

    fun hasPermission() = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        denied = !granted
        // ENABLE_SHARING passes the grant to setLocationSharing and INITIAL_PROMPT passes it to
        // reconcile; a refusal still reaches the model as granted = false, and denied is updated
        // on every result.
        when (pending) {
            PendingLocationGrant.ENABLE_SHARING -> model.setLocationSharing(true, granted)
            PendingLocationGrant.INITIAL_PROMPT -> model.reconcile(granted)
            null -> Unit
        }
        // Cleared so a later result cannot be routed to an old request.
        pending = null
    }

    // Runs once per view model: if sharing was left on but the permission is gone, it asks again
    // and then refreshes without waiting for the answer.
    LaunchedEffect(model) {
        if (sharing && !hasPermission()) {
            pending = PendingLocationGrant.INITIAL_PROMPT
            permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        refreshHome(model)
    }
    // Keeps the location service in line with each new tracking state the server reports.
    val tracking = (state as? HomeUiState.Content)?.tracking
    LaunchedEffect(tracking) { model.reconcile(hasPermission()) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.home_title), style = MaterialTheme.typography.headlineSmall)
        when (val s = state) {
            is HomeUiState.Loading -> CircularProgressIndicator()
            is HomeUiState.Error -> {
                Text("${stringResource(R.string.error_prefix)} ${s.message}")
                Button(onClick = model::load) { Text(stringResource(R.string.action_retry)) }
            }
            is HomeUiState.Content -> {
                // Name and email joined by a dot, skipping whichever is null.
                s.me?.let { me -> Text(listOfNotNull(me.name, me.email).joinToString(" · ")) }
                InfoCard(stringResource(R.string.home_company_title), s.profile?.company ?: stringResource(R.string.home_company_none))
                InfoCard(stringResource(R.string.home_vehicle_title), s.profile?.vehicle?.plate ?: stringResource(R.string.home_vehicle_none))
                InfoCard(stringResource(R.string.home_documents_title), stringResource(R.string.home_documents_soon))
                // An assignment counts only when isActiveLoad says so; otherwise the card shows
                // the no-load text, and a missing pickup, delivery or status shows as empty.
                val load = s.assignment?.takeIf { it.isActiveLoad() }
                InfoCard(
                    stringResource(R.string.label_assignment),
                    if (load == null) {
                        stringResource(R.string.no_active_load)
                    } else {
                        "${stringResource(R.string.label_pickup)}: ${load.pickup.orEmpty()}\n" +
                            "${stringResource(R.string.label_delivery)}: ${load.delivery.orEmpty()}\n" +
                            "${stringResource(R.string.label_status)}: ${load.status.orEmpty()}"
                    },
                )
                // Shows the server's tracking flag, which can differ from the local sharing switch
                // below.
                Text(
                    "${stringResource(R.string.label_tracking)}: " +
                        stringResource(if (s.tracking?.trackingEnabled == true) R.string.location_sharing_on else R.string.location_sharing_off),
                )
                // Stores the choice before any permission prompt; if the prompt is refused, the
                // store keeps sharing on and the model gets setLocationSharing(true, false).
                SwitchRow(stringResource(R.string.label_location_sharing), sharing) { enabled ->
                    sharing = enabled
                    store.locationSharingEnabled = enabled
                    if (enabled && !hasPermission()) {
                        pending = PendingLocationGrant.ENABLE_SHARING
                        permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    } else {
                        // Turning sharing off, or turning it on with the permission already held,
                        // goes to the model directly.
                        model.setLocationSharing(enabled, hasPermission())
                    }
                }
                if (denied) Text(stringResource(R.string.permission_location_denied))
                // Shown while the last tracking stop is Forbidden; dismissing clears
                // TrackingSignals, which hides it.
                if (stop == TrackingStop.Forbidden) {
                    Text(stringResource(R.string.tracking_forbidden_notice))
                    TextButton(onClick = TrackingSignals::clear) { Text(stringResource(R.string.action_dismiss)) }
                }
                // The controller call comes first, then the local flag that drives the status text
                // below.
                SwitchRow(stringResource(R.string.label_availability), online) { enabled ->
                    if (enabled) availabilityController.goOnline() else availabilityController.goOffline()
                    online = enabled
                }
                Text(stringResource(if (online) R.string.availability_online else R.string.availability_offline))
                s.notice?.let {
                    Text(it)
                    TextButton(onClick = model::dismissNotice) { Text(stringResource(R.string.action_dismiss)) }
                }
                Button(onClick = onSessions, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.action_manage_sessions))
                }
                Button(onClick = onBookingSettings, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.action_booking_settings))
                }
                // Disabled while the content state is busy, so leaving the company cannot be
                // pressed again mid-request.
                OutlinedButton(onClick = model::leaveCompany, enabled = !s.busy, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.action_leave_company))
                }
                OutlinedButton(onClick = model::signOut, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.action_sign_out))
                }
            }
        }
    }
}

/**
 * A titled card with one text body, used for company, vehicle, documents and the load.
 */
@Composable
private fun InfoCard(title: String, body: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(body)
        }
    }
}

/** A labelled switch; the whole row toggles it. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label)
        // Has no handler of its own, so taps anywhere on the row go to the row's toggleable and
        // reach onChange once.
        Switch(checked = checked, onCheckedChange = null)
    }
}
