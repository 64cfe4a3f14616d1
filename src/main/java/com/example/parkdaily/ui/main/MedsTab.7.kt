package com.example.parkdaily.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationInfoService
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.PDMedicationCatalogEntry
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import java.util.UUID

/** Berechnet und speichert das Medikament. */
private fun saveMed(
    catalog: List<PDMedicationCatalogEntry>,
    medication: MedicationItem?,
    onSave: (MedicationItem) -> Unit,
    selectedCatalogIndex: MutableState<Int>,
    manualName: MutableState<String>,
    manualClass: MutableState<MedDrugClass>,
    selectedStrengthIndex: MutableState<Int>,
    manualDose: MutableState<String>,
    unitsPerIntake: MutableState<Double>,
    intakeTimes: MutableState<List<String>>,
    stockTracked: MutableState<Boolean>,
    stockUnits: MutableState<Int>
) {
    // Index -1 means manual entry; otherwise the catalog name wins and manualName is ignored.
    val finalName = if (selectedCatalogIndex.value != -1)
        catalog[selectedCatalogIndex.value].displayName else manualName.value
    // Bei manueller Klasse "other" wird die Klasse aus dem Namen abgeleitet, falls möglich.
    val finalClass = if (selectedCatalogIndex.value != -1) catalog[selectedCatalogIndex.value].drugClass
        else if (manualClass.value == MedDrugClass.other)
            MedicationInfoService.inferDrugClass(manualName.value) ?: manualClass.value
        else manualClass.value
    // Uses the final class, so a class inferred from a manual name also sets the levodopa flag.
    val isLevodopa = finalClass == MedDrugClass.levodopa
    // Strength data is set only when both a catalog entry and a strength are chosen, so manual
    // entries never carry mg, LEDD or boost factors.
    val selectedStrength = if (selectedCatalogIndex.value != -1 && selectedStrengthIndex.value != -1)
        catalog[selectedCatalogIndex.value].strengths[selectedStrengthIndex.value] else null
    // Dose falls back in order: strength label, trimmed manual dose, then the unit count, e.g.
    // unitsPerIntake 1.5 gives "1.5x" and 2.0 gives "2.0x". A whitespace-only manual dose counts
    // as blank and falls through.
    val finalDose = selectedStrength?.label
        ?: manualDose.value.takeIf { it.isNotBlank() }?.trim()
        ?: "${unitsPerIntake.value}x"
    // Editing keeps the existing id; only a new medication gets a random UUID.
    val item = MedicationItem(
        id = medication?.id ?: UUID.randomUUID().toString(),
        name = finalName,
        dose = finalDose,
        timesOfDayText = intakeTimes.value,
        isLevodopa = isLevodopa,
        catalogEntryId = if (selectedCatalogIndex.value != -1) catalog[selectedCatalogIndex.value].id else null,
        selectedStrengthId = selectedStrength?.id,
        drugClass = finalClass,
        selectedStrengthLabel = selectedStrength?.label,
        activeMg = selectedStrength?.activeMg,
        selectedLeddFactor = selectedStrength?.leddFactor,
        selectedLevodopaBoostFactor = selectedStrength?.levodopaBoostFactor,
        unitsPerIntake = unitsPerIntake.value,
        remainingUnits = if (stockTracked.value) stockUnits.value else null
    )
    onSave(item)
}

/** Button-Leiste des Medikamenten-Formular-Dialogs. */
@Composable
private fun MedFormDialogActions(
    onDismiss: () -> Unit,
    catalog: List<PDMedicationCatalogEntry>,
    medication: MedicationItem?,
    onSave: (MedicationItem) -> Unit,
    canSave: Boolean,
    selectedCatalogIndex: MutableState<Int>,
    manualName: MutableState<String>,
    manualClass: MutableState<MedDrugClass>,
    selectedStrengthIndex: MutableState<Int>,
    manualDose: MutableState<String>,
    unitsPerIntake: MutableState<Double>,
    intakeTimes: MutableState<List<String>>,
    stockTracked: MutableState<Boolean>,
    stockUnits: MutableState<Int>
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 24.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        BigButton(
            "Abbrechen", onDismiss,
            modifier = Modifier.weight(1f),
            variant = BigButtonVariant.SECONDARY
        )
        // saveMed does no validation of its own, so canSave alone decides whether these values can
        // be saved.
        BigButton(
            "Speichern",
            onClick = {
                saveMed(catalog, medication, onSave,
                    selectedCatalogIndex, manualName, manualClass,
                    selectedStrengthIndex, manualDose, unitsPerIntake,
                    intakeTimes, stockTracked, stockUnits)
            },
            modifier = Modifier.weight(1f),
            variant = BigButtonVariant.PRIMARY,
            enabled = canSave
        )
    }
}
