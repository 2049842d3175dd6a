/*
 * Shows the signed-in sessions and offers actions to sign out other sessions or leave the company,
 * all driven by SessionsViewModel. SessionsScreen looks up a SessionStore, builds the view model
 * from it, collects its uiState and renders one of three branches: Loading, Error or Content.
 * Every button hands off to a view-model method, and the Content state's busy and notice fields
 * decide which controls are enabled or shown. SessionRow draws one card for each session in the
 * list.
 */
package ai.dorlenor.driver.ui

import ai.dorlenor.driver.R
import ai.dorlenor.driver.api.SessionInfo
import ai.dorlenor.driver.auth.SessionStore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun SessionsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the same store across recompositions instead of repeating the lookup each
    // time the screen redraws.
    val store = remember { SessionStore.get(context) }
    // viewModel ties the model to the current ViewModelStoreOwner, so the factory runs only when
    // no model exists yet and later recompositions reuse it along with its state.
    val model: SessionsViewModel = viewModel(factory = SessionsViewModel.factory(store))
    // collectAsState recomposes the screen on every emission of uiState.
    val state by model.uiState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.sessions_title))

        // Binding the state to s allows smart casts in the branches, which a delegated property
        // cannot get.
        when (val s = state) {
            is SessionsUiState.Loading -> CircularProgressIndicator()
            is SessionsUiState.Error -> {
                Text("${stringResource(R.string.error_prefix)} ${s.message}")
                Button(onClick = model::load) { Text(stringResource(R.string.action_retry)) }
            }
            is SessionsUiState.Content -> {
                // With an empty list only a message appears, but the action buttons below are
                // still drawn.
                if (s.sessions.isEmpty()) {
                    Text(stringResource(R.string.sessions_empty))
                } else {
                    // weight bounds the list to the column's remaining height;
                    // fill = false keeps a short list at its natural height.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(s.sessions) { session ->
                            SessionRow(session)
                        }
                    }
                }
                // Both action buttons read the same busy flag, so they are enabled or disabled
                // together.
                Button(
                    onClick = model::revokeOtherSessions,
                    enabled = !s.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.action_sign_out_others)) }
                OutlinedButton(
                    onClick = model::leaveCompany,
                    enabled = !s.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.action_leave_company)) }
                // The notice and its dismiss button appear only while notice is non-null.
                s.notice?.let {
                    Text(it)
                    TextButton(onClick = model::dismissNotice) { Text(stringResource(R.string.action_dismiss)) }
                }
                // Back appears only in the Content branch, so Loading and Error have no back
                // button.
                TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.action_back))
                }
            }
        }
    }
}

@Composable
private fun SessionRow(session: SessionInfo) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            // A null id is shown as a dash.
            Text(session.id ?: "-")
            // When stage is null its line is left out entirely.
            session.stage?.let {
                Text("${stringResource(R.string.label_session_stage)}: $it")
            }
        }
    }
}
