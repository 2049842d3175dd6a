/*
 * Runs the invitation-accept call for a token and shows its progress and result. A LaunchedEffect
 * keyed on the token calls auth.acceptInvitation and stores either an error text or null in
 * message. It then clears busy. The Column reads both states to choose between the spinner and the
 * result view.
 */
package ai.dorlenor.driver.ui

import ai.dorlenor.driver.R
import ai.dorlenor.driver.auth.AuthRepository
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Accepts a company invitation for the given token. Shows a spinner while the
 * accept call runs, then either the error message or a success text and a
 * continue button.
 */
@Composable
fun AcceptInvitationScreen(
    auth: AuthRepository,
    token: String,
    onContinue: () -> Unit,
) {
    // Starts true so the spinner shows before the first result arrives. Nothing sets it back to
    // true, so a new token re-runs the call while the earlier result stays on screen.
    var busy by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(token) {
        // An Error without a message falls back to its code, e.g. code 404 gives "Could not accept
        // the invitation (404)."
        message = when (val outcome = auth.acceptInvitation(token)) {
            is AuthRepository.TokenOutcome.Ok -> null
            is AuthRepository.TokenOutcome.Error -> outcome.message
                ?: "Could not accept the invitation (${outcome.code})."
        }
        busy = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.accept_title))
        if (busy) {
            CircularProgressIndicator()
        } else {
            // A null message stands for Ok, so the success text is shown.
            Text(message ?: stringResource(R.string.accept_success))
            // The button appears after both success and failure, so the user can always move on.
            Button(
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.action_continue)) }
        }
    }
}
