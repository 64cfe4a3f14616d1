package com.example.parkdaily.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant

// Content of the patch-site dialog: asks where the patch is applied, stores the site
// and marks the intake as taken.
@Composable
private fun PatchSiteDialogSurface(
    onDismiss: () -> Unit,
    vm: AppViewModel,
    intakeId: String,
    medicationId: String,
    locationNameState: MutableState<String>
) {
    // The text lives in the caller-owned state, so it is not reset here and the caller decides
    // when to clear it.
    var locationName by locationNameState

    Surface(
        shape = RoundedCornerShape(22.dp),
        color = androidx.compose.ui.graphics.Color.White,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Neupro Pflasterstelle eintragen",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )
            // The 14-day rule is only shown as advice. This dialog does not check earlier sites.
            Text(
                text = "Wo klebst du das Pflaster heute? (Klebestelle mind. 14 Tage nicht wiederholen)",
                style = MaterialTheme.typography.bodySmall
            )
            OutlinedTextField(
                value = locationName,
                onValueChange = { locationName = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("z.B. Oberschenkel rechts") },
                singleLine = true
            )

            // A whitespace-only entry counts as empty, so saving stays disabled until the trimmed
            // name has at least one character.
            val isSaveEnabled = locationName.trim().isNotEmpty()

            // The trimmed site is stored before the intake is marked taken, and the dialog closes
            // only after both calls.
            BigButton(
                text = "Pflaster angewendet & speichern",
                onClick = {
                    val finalLoc = locationName.trim().ifEmpty { "Allgemein" }
                    vm.store.addPatchSite(finalLoc, medicationId)
                    vm.takeIntake(intakeId, null)
                    onDismiss()
                },
                variant = BigButtonVariant.PRIMARY,
                modifier = Modifier.fillMaxWidth(),
                enabled = isSaveEnabled
            )
            // Cancel only dismisses. No site is stored and the intake stays untaken.
            AppTextButton("Abbrechen", onDismiss, modifier = Modifier.align(Alignment.End))
        }
    }
}
