/*
 * Lets the user choose a whole-hour offset in a dialog and, on confirm, shifts every medication
 * time by that many minutes through the view model. The offset is held only in the dialog's own
 * state and starts at 0 each time the dialog enters composition. The confirm button stays disabled
 * at 0, so a confirm always carries a real shift.
 */
package com.example.parkdaily.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.ui.components.AppTextButton

/** Reise-/Zeitzonen-Modus: verschiebt alle Einnahmezeiten um ganze Stunden (−12 bis +12). */
@Composable
fun TravelModeDialog(onDismiss: () -> Unit) {
    val vm = LocalAppViewModel.current
    // Uses plain remember, so the chosen offset does not survive activity recreation.
    var hours by remember { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AppTextButton("Zeiten verschieben", {
                // Converts hours to minutes. For example, −3 becomes −180. The dialog closes only
                // after the shift call returns.
                vm.shiftAllMedicationTimes(hours * 60)
                onDismiss()
            }, enabled = hours != 0)
        },
        dismissButton = { AppTextButton("Abbrechen", onDismiss) },
        title = { Text("Reise-/Zeitzonen-Modus") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Alle Einnahmezeiten um die Zeitverschiebung versetzen, z. B. +1 Std. nach Osten.")
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Further taps are ignored at −12 and +12, which keeps the offset within one
                    // day either way.
                    UnitStepperButton("−", "Eine Stunde früher") { if (hours > -12) hours-- }
                    // Negative values already carry their minus sign, so only positive ones get a
                    // "+". For example, 2 shows "+2 Std.", −2 shows "−2 Std." and 0 shows "0
                    // Std.".
                    Text(if (hours > 0) "+$hours Std." else "$hours Std.", style = MaterialTheme.typography.titleLarge)
                    UnitStepperButton("+", "Eine Stunde später") { if (hours < 12) hours++ }
                }
            }
        },
    )
}
