package com.example.parkdaily.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant

/** Wege zum Hinzufügen eines Medikaments; Scan und PZN nur, wenn ihr Ziel übergeben wird. */
@Composable
fun MedicationQuickAddActions(
    onNavigateToScan: (() -> Unit)?,
    onNavigateToPzn: (() -> Unit)?,
    onManualAdd: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BigButton("Medikament eintragen", onManualAdd, Modifier.fillMaxWidth(), BigButtonVariant.PRIMARY)
        onNavigateToScan?.let { BigButton("Plan scannen", it, Modifier.fillMaxWidth(), BigButtonVariant.SECONDARY) }
        onNavigateToPzn?.let { BigButton("PZN eingeben", it, Modifier.fillMaxWidth(), BigButtonVariant.SECONDARY) }
    }
}
