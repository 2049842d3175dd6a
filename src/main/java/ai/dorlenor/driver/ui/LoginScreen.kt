/*
 * Shows the sign-in flow as one of three steps chosen by LoginViewModel's state: email, password,
 * or the e-mailed code. Each step holds its own typed text and hands it to a view-model call. The
 * view model answers with a new state, and an Authenticated event from its event stream triggers
 * onLoggedIn. Loading and Error states replace the steps entirely, while the submitting flag,
 * error and message in Content show under whichever step is active.
 */
package ai.dorlenor.driver.ui

import ai.dorlenor.driver.R
import ai.dorlenor.driver.auth.AuthRepository
import ai.dorlenor.driver.auth.SessionStore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** Sign-in: email, then password (or a sign-in link), then the e-mailed code when asked for. */
@Composable
fun LoginScreen(repository: AuthRepository, onLoggedIn: () -> Unit, onSignup: () -> Unit) {
    val context = LocalContext.current
    val store = remember { SessionStore.get(context) }
    // The store goes into the view model's factory, which is used only the first time this owner
    // asks for the model.
    val model: LoginViewModel = viewModel(factory = LoginViewModel.factory(repository, store))
    val state by model.uiState.collectAsState()

    LaunchedEffect(model) {
        // Only Authenticated is acted on; this screen ignores other events.
        model.events.collect { if (it is LoginEvent.Authenticated) onLoggedIn() }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        // Error shows only its message, with no control on this screen.
        when (val s = state) {
            is LoginUiState.Loading -> CircularProgressIndicator()
            is LoginUiState.Error -> Text("${stringResource(R.string.error_prefix)} ${s.message}")
            is LoginUiState.Content -> {
                when (s.step) {
                    LoginUiState.Step.EMAIL -> EmailStep(s, model, onSignup)
                    LoginUiState.Step.PASSWORD -> PasswordStep(s, model)
                    LoginUiState.Step.OTP -> OtpStep(s, model)
                }
                // The spinner and the error or message texts sit under the step, so they show on
                // every step.
                if (s.submitting) CircularProgressIndicator()
                s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                s.message?.let { Text(it) }
            }
        }
    }
}

@Composable
private fun EmailStep(s: LoginUiState.Content, model: LoginViewModel, onSignup: () -> Unit) {
    // Keyed on s, so each new state seeds the field again from s.email and drops any unsent edits.
    var email by remember(s) { mutableStateOf(s.email) }
    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.label_email)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        singleLine = true,
    )
    // Passes the raw field text; unlike the other steps, this button stays enabled during a submit
    // and on an empty field.
    Button(onClick = { model.submitEmail(email) }, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.action_continue_sign_in))
    }
    Text(stringResource(R.string.login_new_prompt))
    TextButton(onClick = onSignup) { Text(stringResource(R.string.action_create_account)) }
}

@Composable
private fun PasswordStep(s: LoginUiState.Content, model: LoginViewModel) {
    // Not keyed on s, so the typed password survives state changes while this step is shown and is
    // lost when the step leaves composition.
    var password by remember { mutableStateOf("") }
    Text(stringResource(R.string.login_signing_in_as, s.email))
    OutlinedTextField(
        value = password,
        onValueChange = { password = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !s.submitting,
        label = { Text(stringResource(R.string.label_password)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
    Button(
        onClick = { model.submitPassword(password) },
        enabled = !s.submitting && password.isNotEmpty(),
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.action_sign_in)) }
    // Disabled while submitting, like the password field and the sign-in button.
    TextButton(onClick = model::requestLink, enabled = !s.submitting) {
        Text(stringResource(R.string.action_forgot_password))
    }
    TextButton(onClick = model::backToEmail) { Text(stringResource(R.string.action_use_different_email)) }
}

@Composable
private fun OtpStep(s: LoginUiState.Content, model: LoginViewModel) {
    var code by remember { mutableStateOf("") }
    // Trusting the device is ticked by default and sent with the code.
    var trust by remember { mutableStateOf(true) }
    Text(stringResource(R.string.otp_prompt, s.email))
    OutlinedTextField(
        value = code,
        onValueChange = { code = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !s.submitting,
        label = { Text(stringResource(R.string.label_otp)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = trust, onCheckedChange = { trust = it })
        Text(stringResource(R.string.action_trust_device))
    }
    // Needs a non-blank code, while the password button needs only a non-empty password.
    Button(
        onClick = { model.submitOtp(code, trust) },
        enabled = !s.submitting && code.isNotBlank(),
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.action_verify)) }
    // Resend and the change-email button stay enabled even while a code is being submitted.
    TextButton(onClick = model::resendOtp) { Text(stringResource(R.string.action_resend_otp)) }
    TextButton(onClick = model::backToEmail) { Text(stringResource(R.string.action_use_different_email)) }
}
