package com.example.parkdaily.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.parkdaily.theme.AppTheme

/** "HH:mm" → (Stunde, Minute); Unlesbares wird 08:00, Werte werden auf 0–23 / 0–59 begrenzt. */
fun parseClockTime(s: String): Pair<Int, Int> {
    val parts = s.trim().split(":", ".")
    val h = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return 8 to 0
    val m = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
    return h.coerceIn(0, 23) to m.coerceIn(0, 59)
}

fun formatClockTime(hour: Int, minute: Int): String = "%02d:%02d".format(hour, minute)

/** Vorschlag für eine weitere Einnahme: 4 Stunden nach der spätesten Zeit, ohne Zeiten 08:00. */
fun nextSuggestedClockTime(times: List<String>): String {
    val latest = times.maxOfOrNull { t -> parseClockTime(t).let { it.first * 60 + it.second } }
        ?: return "08:00"
    val next = (latest + 4 * 60) % (24 * 60)
    return formatClockTime(next / 60, next % 60)
}

/** Uhrzeit-Feld: zeigt [value] und öffnet beim Antippen die Uhrzeit-Auswahl. */
@Composable
fun ParkDailyTimeField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String,
) {
    var picking by remember { mutableStateOf(false) }
    Column(
        modifier
            .border(BorderStroke(1.dp, AppTheme.colors.hairline), RoundedCornerShape(ParkDailyRadius.M))
            .tapTarget(Role.Button, "$label ändern") { picking = true }
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = AppTheme.colors.mutedText)
        Text(value, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
    }
    if (picking) {
        val (h, m) = parseClockTime(value)
        ParkDailyTimePickerDialog(h, m, { hour, minute ->
            onValueChange(formatClockTime(hour, minute))
            picking = false
        }, { picking = false })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParkDailyTimePickerDialog(
    initialHour: Int,
    initialMinute: Int,
    onConfirm: (hour: Int, minute: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val state = rememberTimePickerState(initialHour, initialMinute, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(state.hour, state.minute) }) { Text("Übernehmen") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
        title = { Text("Uhrzeit wählen") },
        text = { TimePicker(state, Modifier.fillMaxWidth()) },
    )
}
