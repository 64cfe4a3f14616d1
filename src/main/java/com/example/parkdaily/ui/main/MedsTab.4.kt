package com.example.parkdaily.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.parkdaily.localAppViewModel
import com.example.parkdaily.ui.components.AppTextButton

/**
 * The opt-in is required because BasicAlertDialog is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PatchSiteDialog(intakeId: String, medicationId: String, onDismiss: () -> Unit) {
    val vm = localAppViewModel.current
    // The typed text lives only while the dialog is composed, so reopening the dialog starts with
    // an empty field.
    var locationName by remember { mutableStateOf("") }

    BasicAlertDialog(onDismissRequest = onDismiss) {
        // This is recomputed on every recomposition. Whitespace-only input counts as missing, so "
        // " keeps saving disabled.
        val valid = locationName.isNotBlank()

        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(20.dp).fillMaxWidth()) {
                Text("Patch-Ort", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = locationName,
                    onValueChange = { locationName = it },
                    label = { Text("Patch-Ort (z.B. Oberarm rechts)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                AppTextButton(
                    if (valid) "Speichern" else "Speichern (Ort fehlt)",
                    {
                        // The text is passed as typed, including any leading or trailing spaces.
                        vm.savePatchSite(intakeId, medicationId, locationName, null)
                        // The dialog closes only after the save call has been issued.
                        onDismiss()
                    },
                    enabled = valid,
                )
                Spacer(Modifier.height(4.dp))
                AppTextButton("Abbrechen", onDismiss)
            }
        }
    }
}
