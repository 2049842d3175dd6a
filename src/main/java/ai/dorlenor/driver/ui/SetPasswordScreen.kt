/*
 * Shows a Compose form that takes a new password twice and submits it with the given token through
 * AuthRepository.setPassword. The password, confirmation, in-flight flag and error text are all
 * local remembered state, and each recomposition recomputes the mismatch and submit checks from
 * them. A click sets the in-flight flag, clears the error and launches the call in the screen's
 * coroutine scope. A failure clears the in-flight flag and shows a message, and onDone is not
 * called.
 */
package ai.dorlenor.driver.ui

import ai.dorlenor.driver.R
import ai.dorlenor.driver.auth.AuthRepository
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** "Set your password" screen for the given [token]; [onDone] is called with null on success. */
@Composable
fun SetPasswordScreen(auth: AuthRepository, token: String, onDone: (String?) -> Unit) {
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The mismatch is flagged only once the confirmation has text: with password "abcdefgh", an
    // empty confirmation shows nothing, but "abc" marks the field and shows the warning.
    val mismatch = confirm.isNotEmpty() && password != confirm
    // Submitting needs at least 8 characters and an exact match, and is blocked while a request
    // runs, so repeated taps cannot launch overlapping calls.
    val canSubmit = !submitting && password.length >= 8 && password == confirm

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.set_password_title))
        Text(stringResource(R.string.set_password_hint))
        // Both fields are disabled while submitting, so the values cannot change during the
        // request.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !submitting,
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        OutlinedTextField(
            value = confirm,
            onValueChange = { confirm = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !submitting,
            label = { Text("Confirm password") },
            isError = mismatch,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        if (mismatch) Text(stringResource(R.string.password_mismatch))
        Button(
            onClick = {
                submitting = true
                error = null
                scope.launch {
                    // On Ok, submitting is never reset, so the form stays locked and the spinner
                    // keeps showing until the caller leaves the screen.
                    when (val r = auth.setPassword(token, password)) {
                        is AuthRepository.TokenOutcome.Ok -> onDone(null)
                        is AuthRepository.TokenOutcome.Error -> {
                            submitting = false
                            // When the error has no message, the text falls back to a generic one
                            // that includes r.code.
                            error = r.message ?: "Could not set your password (${r.code})."
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canSubmit,
        ) { Text("Set password") }
        // The spinner is tied only to the in-flight flag, not to the error.
        if (submitting) CircularProgressIndicator()
        // An error stays visible until the next click clears it.
        error?.let { Text(it) }
    }
}
