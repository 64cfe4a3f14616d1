package com.example.parkdaily.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

/** Eine Auswahlmöglichkeit: der Wert, den [ParkDailyPicker] meldet, und sein Text. */
data class ParkDailyPickerOption<T>(val value: T, val label: String, val subtitle: String? = null)

/** Auswahlfeld: zeigt die gewählte Option (oder [placeholder]) und öffnet eine Liste zum Wählen. */
@Composable
fun <T> ParkDailyPicker(
    label: String,
    selectedValue: T?,
    options: List<ParkDailyPickerOption<T>>,
    onSelect: (T) -> Unit,
    placeholder: String? = null,
    sheetTitle: String,
) {
    var open by remember { mutableStateOf(false) }
    val selected = options.firstOrNull { it.value == selectedValue }
    Column(
        Modifier
            .fillMaxWidth()
            .border(BorderStroke(1.dp, AppTheme.colors.hairline), RoundedCornerShape(ParkDailyRadius.M))
            .tapTarget(Role.Button, "$label wählen") { open = true }
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = AppTheme.colors.mutedText)
        Text(
            selected?.label ?: placeholder ?: "",
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
        )
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("Abbrechen") } },
            title = { Text(sheetTitle) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    options.forEach { option ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .tapTarget(Role.Button) {
                                    open = false
                                    onSelect(option.value)
                                }
                                .padding(vertical = 8.dp),
                        ) {
                            Text(option.label, style = MaterialTheme.typography.bodyLarge)
                            option.subtitle?.let {
                                Text(it, style = MaterialTheme.typography.labelSmall, color = AppTheme.colors.mutedText)
                            }
                        }
                    }
                }
            },
        )
    }
}
