package com.example.parkdaily.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Fußleiste des Medikamenten-Formulars: Abbrechen und Speichern (nur mit [canSave]). */
@Composable
fun MedFormDialogFooter(onDismiss: () -> Unit, onSave: () -> Unit, canSave: Boolean, saveLabel: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BigButton("Abbrechen", onDismiss, Modifier.weight(1f), BigButtonVariant.SECONDARY)
        BigButton(saveLabel, onSave, Modifier.weight(1f), BigButtonVariant.PRIMARY, enabled = canSave)
    }
}

/** 1.0 → "1 Einheit", 1.5 → "1,5 Einheiten". */
fun pdDoseUnitsLabel(units: Double): String {
    val n = DecimalFormat("0.##", DecimalFormatSymbols(Locale.GERMANY)).format(units)
    return if (units == 1.0) "$n Einheit" else "$n Einheiten"
}
