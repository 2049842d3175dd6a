/*
 * Shows the booking alarm switch, one row per AlarmSound and the replay switch. Each choice is
 * kept in local Compose state for display and written to SessionStore at once. DriverEventService
 * reads these values when a booking arrives and while an alarm repeats, so a change applies to the
 * next booking, and a replay change also applies to an alarm that is already playing.
 */
package ai.dorlenor.driver.ui

import ai.dorlenor.driver.R
import ai.dorlenor.driver.alarm.AlarmSound
import ai.dorlenor.driver.auth.SessionStore
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** The booking alarm's settings, each written straight to [store] for DriverEventService to read. */
@Composable
fun BookingSettingsScreen(store: SessionStore, onBack: () -> Unit) {
    // Seeded once from the store, so changes made to the store elsewhere do not refresh these
    // while the screen stays composed.
    var alarm by remember { mutableStateOf(store.bookingAlarmEnabled) }
    var toneId by remember { mutableStateOf(store.bookingToneId) }
    var replay by remember { mutableStateOf(store.bookingReplayUntilConfirm) }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.action_booking_settings), style = MaterialTheme.typography.headlineSmall)
        SwitchRow("Booking alarm", alarm) { alarm = it; store.bookingAlarmEnabled = it }
        Text("Alarm tone")
        // Lists the AlarmSound entries in declaration order and labels each with its stored id.
        for (sound in AlarmSound.entries) {
            Row(
                modifier = Modifier.fillMaxWidth().selectable(
                    selected = toneId == sound.id,
                    role = Role.RadioButton,
                    onClick = { toneId = sound.id; store.bookingToneId = sound.id },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Has no click handler of its own, so the selectable row takes the tap for the
                // whole line.
                RadioButton(selected = toneId == sound.id, onClick = null)
                Text(sound.id)
            }
        }
        SwitchRow("Replay until confirmed", replay) { replay = it; store.bookingReplayUntilConfirm = it }
        TextButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
    }
}
