/*
 * Renders a blocking update screen in Compose, with a title, body text and support note around two
 * actions. The retry action runs updater.retryForced() in a coroutine from rememberCoroutineScope.
 * A local retrying flag shows a spinner and disables that button until the call returns or throws.
 * The download action builds a view intent from updater.downloadUrl and starts it from the current
 * context, and only logs a warning if that fails.
 */
package ai.dorlenor.driver.ui

import ai.dorlenor.driver.R
import ai.dorlenor.driver.update.UpdateChecker
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Full-screen lock shown when an app update is required.
 *
 *   - **Retry first, browser fallback secondary.** The retry button calls
 *     [UpdateChecker.retryForced]; the "open download URL" button hands off
 *     to the system browser so the driver can grab the update directly.
 *   - **No skip path.** Support contact is shown so the driver has
 *     somewhere to escalate.
 */
@Composable
fun ForcedUpdateScreen(updater: UpdateChecker) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept across recompositions by remember but not across configuration changes; it is the only
    // guard against overlapping retryForced calls.
    var retrying by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.update_required_title),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.update_required_body),
            textAlign = TextAlign.Center,
        )

        // The spinner and checking text appear and disappear together with the retrying flag.
        if (retrying) {
            CircularProgressIndicator()
            Text(stringResource(R.string.update_checking))
        }

        // The early return in onClick and enabled = !retrying together stop a second tap,
        // delivered before recomposition disables the button, from launching another retry.
        Button(
            onClick = {
                if (retrying) return@Button
                retrying = true
                scope.launch {
                    // runCatching catches any throwable from retryForced, so the reset on the next
                    // line runs whether the check succeeds or fails; the result itself is
                    // discarded.
                    runCatching { updater.retryForced() }
                    retrying = false
                }
            },
            enabled = !retrying,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.action_check_again)) }

        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when ctx is not an Activity context.
        OutlinedButton(
            onClick = {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(updater.downloadUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { ctx.startActivity(intent) }.onFailure {
                    // Reached when startActivity throws, for example when no installed app can
                    // handle the URL; the screen stays unchanged.
                    Log.w("ForcedUpdate", "Could not open download URL", it)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.action_download_update)) }

        Text(
            text = stringResource(R.string.update_required_support),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
