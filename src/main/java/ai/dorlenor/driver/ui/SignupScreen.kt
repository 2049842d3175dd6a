/*
 * Collects four sign-up fields in local Compose state and sends them in one repository call from a
 * coroutine tied to this screen. The answer sets sent: true swaps the form for the sent text,
 * false keeps the form and shows an error line, and an exception counts as false.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Driver sign-up form; the backend answers by e-mail, so success only shows the sent text. */
@Composable
fun SignupScreen(repository: AuthRepository, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var firstName by remember { mutableStateOf("") }
    var lastName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // Disables the button from the tap until the answer arrives, so one form is not sent twice at
    // once.
    var submitting by remember { mutableStateOf(false) }
    // Null until an answer arrives.
    var sent by remember { mutableStateOf<Boolean?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.signup_title), style = MaterialTheme.typography.headlineSmall)
        // Once sent is true, nothing on this screen resets it, so the form does not come back.
        if (sent == true) {
            Text(stringResource(R.string.signup_sent))
        } else {
            SignupField(firstName, { firstName = it }, R.string.label_first_name, KeyboardType.Text)
            SignupField(lastName, { lastName = it }, R.string.label_last_name, KeyboardType.Text)
            SignupField(email, { email = it }, R.string.label_email, KeyboardType.Email)
            SignupField(phone, { phone = it }, R.string.label_phone, KeyboardType.Phone)
            Button(
                onClick = {
                    submitting = true
                    scope.launch {
                        // runCatching turns any thrown error, such as a network failure, into
                        // false; the fields are passed as typed, without trimming.
                        sent = runCatching { repository.signup(firstName, lastName, email, phone) }.getOrDefault(false)
                        // Reset after the answer in both cases; if the screen leaves composition
                        // first, the scope is cancelled and this line never runs.
                        submitting = false
                    }
                },
                enabled = !submitting,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.action_create_my_account)) }
            // A previous false stays visible during a retry until the new answer replaces it.
            if (sent == false) Text("Could not send your details. Please try again.", color = MaterialTheme.colorScheme.error)
        }
        // Shown in both states, so the user can also go back after success.
        TextButton(onClick = onBack) { Text(stringResource(R.string.signup_have_account)) }
    }
}

/**
 * One single-line field; label is a string resource id.
 */
@Composable
private fun SignupField(value: String, onChange: (String) -> Unit, label: Int, type: KeyboardType) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        keyboardOptions = KeyboardOptions(keyboardType = type),
        singleLine = true,
    )
}
