package com.example.parkdaily.ui.main

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.parkdaily.ui.components.AppTextButton

/** Fragt vor dem Löschen nach; Bestätigen löscht und schließt den Dialog. */
@Composable
fun DeleteMedicationConfirmDialog(name: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AppTextButton("Löschen", {
                onConfirm()
                onDismiss()
            }, danger = true)
        },
        dismissButton = { AppTextButton("Abbrechen", onDismiss) },
        title = { Text("\u201e$name\u201c löschen?") },
        text = { Text("Das Medikament und seine Erinnerungen werden entfernt.") },
    )
}
