/*
 * Renders the settings form as one Compose column: a device-token field, two numeric fields and
 * two buttons, each wired to a callback the caller supplies. Each field's text lives in local
 * state keyed on the matching settings value. Typing updates the field at once and forwards the
 * change. When the caller's settings later arrive with a different value, the field is rebuilt
 * from it. The two buttons hand their clicks straight to onRefreshPlan and onBack.
 */
package com.ralvera.karoo.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralvera.karoo.data.RalveRaSettings

@Composable
fun SettingsScreen(
    settings: RalveRaSettings,
    onMaxFeedLinesChange: (Int) -> Unit,
    onAlarmTimeSecondsChange: (Int) -> Unit,
    onDeviceTokenChange: (String) -> Unit,
    onRefreshPlan: () -> Unit,
    onBack: () -> Unit
) {
    // Each field starts again from the stored value whenever the store changes it (e.g. clamping).
    var token by remember(settings.deviceToken) { mutableStateOf(settings.deviceToken) }
    // Keyed on the stored Int. If the stored 2 is replaced by typing "0" and the store saves 1,
    // the key changes from 2 to 1 and the text becomes "1". If the store keeps the number the key
    // already holds, the typed text stays as typed.
    var maxFeedLines by remember(settings.maxFeedLines) { mutableStateOf(settings.maxFeedLines.toString()) }
    var alarmSeconds by remember(settings.alarmTimeSeconds) { mutableStateOf(settings.alarmTimeSeconds.toString()) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(text = "Settings", color = Color.Black, style = MaterialTheme.typography.headlineSmall)
        // Every keystroke is forwarded unchanged, spaces included. Whatever the store makes of it
        // comes back to the field only through the remember key above.
        OutlinedTextField(
            value = token,
            onValueChange = { token = it; onDeviceTokenChange(it) },
            label = { Text("Device token") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Numbers are passed on only when they parse; the store clamps them.
        OutlinedTextField(
            value = maxFeedLines,
            onValueChange = { maxFeedLines = it; it.toIntOrNull()?.let(onMaxFeedLinesChange) },
            label = { Text("Max feed lines") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = alarmSeconds,
            onValueChange = { alarmSeconds = it; it.toIntOrNull()?.let(onAlarmTimeSecondsChange) },
            label = { Text("Alarm seconds") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Button(onClick = onRefreshPlan, modifier = Modifier.fillMaxWidth()) { Text("Refresh plan") }
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Back") }
    }
}
