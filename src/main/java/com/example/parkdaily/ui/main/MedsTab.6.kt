package com.example.parkdaily.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.parkdaily.data.ContentLoader
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.ui.components.ParkDailyPickerOption
import java.util.UUID

@Composable
private fun MedFormDialog(
    medication: MedicationItem?,
    onDismiss: () -> Unit,
    onSave: (MedicationItem) -> Unit,
) {
    val ctx = LocalContext.current
    // The catalog loads once per dialog. If loading fails, the list is empty and only manual entry
    // is possible.
    val catalog = remember {
        try {
            ContentLoader(ctx).loadPDMedications()
        } catch (_: Exception) {
            emptyList()
        }
    }

    // indexOfFirst gives -1 when catalogId is null or not in the catalog, so such a medication
    // opens as a manual entry.
    var selectedCatalogIndex by remember {
        mutableStateOf(
            if (medication != null)
                catalog.indexOfFirst { it.id == medication.catalogId }
            else -1,
        )
    }
    var manualName by remember { mutableStateOf(medication?.name ?: "") }
    // A catalog medication's dose comes from its strength, so the free-text dose is prefilled only
    // for custom entries.
    var manualDose by remember { mutableStateOf(if (medication?.catalogId == null) medication?.dose ?: "" else "") }
    var manualDrugClass by remember { mutableStateOf(medication?.drugClass ?: MedDrugClass.other) }
    // This uses the starting catalog index. An unknown strengthId gives -1, so saving finds no
    // strength and keeps base.strengthId.
    var selectedStrengthIndex by remember {
        mutableStateOf(
            if (medication != null && selectedCatalogIndex != -1)
                catalog[selectedCatalogIndex].strengths.indexOfFirst { it.id == medication.strengthId }
            else -1,
        )
    }
    var unitsPerIntake by remember { mutableStateOf(medication?.unitsPerIntake ?: 1.0) }
    var intakeTimes by remember { mutableStateOf<List<String>>(medication?.times ?: listOf("08:00")) }
    // Stock is tracked only if the medication already has stockUnits. Otherwise the count starts
    // at 30.
    var stockTracked by remember { mutableStateOf(medication?.stockUnits != null) }
    var stockUnits by remember { mutableStateOf(medication?.stockUnits ?: 30) }

    val drugClasses = MedDrugClass.values()
    val selectedEntry = if (selectedCatalogIndex >= 0) catalog.getOrNull(selectedCatalogIndex) else null
    val usageTips = selectedEntry?.usageTips ?: emptyList()

    // Picker options
    val catalogPickerOptions = remember(catalog) {
        // Option values are catalog indices, with -1 first for manual entry, so they match
        // selectedCatalogIndex.
        listOf(
            ParkDailyPickerOption(
                -1,
                "Sonstiges / eigenes Medikament",
                "Manuelle Eingabe",
            ),
        ) + catalog.mapIndexed { index, entry ->
            ParkDailyPickerOption(index, entry.displayName, entry.substance)
        }
    }
    val classPickerOptions = remember(drugClasses) {
        drugClasses.map { cls -> ParkDailyPickerOption(cls, cls.label) }
    }
    val strengthPickerOptions = remember(selectedEntry) {
        selectedEntry?.strengths?.mapIndexed { index, strength ->
            ParkDailyPickerOption(index, strength.label, strength.notes)
        } ?: emptyList()
    }

    // Saving needs a name for manual entry and at least one intake time.
    val canSave = !(
        (selectedCatalogIndex == -1 && manualName.isBlank()) ||
            intakeTimes.isEmpty()
        )

    val dialogTitle = if (medication == null) "Medikament hinzufügen" else "Medikament bearbeiten"

    ParkDailyDialogWrapper(
        dialogTitle,
        onDismiss,
        {
            MedFormDialogFooter(
                onDismiss = onDismiss,
                onSave = {
                    val entry = if (selectedCatalogIndex >= 0) catalog[selectedCatalogIndex] else null
                    val strength = entry?.strengths?.getOrNull(selectedStrengthIndex)
                    val resolvedName = entry?.displayName ?: manualName
                    val resolvedClass = entry?.drugClass ?: manualDrugClass
                    val resolvedDose = when {
                        // The 1.01 threshold keeps a value of about 1.0 from getting the units
                        // suffix. For example, 2.0 units give "<mg> mg (= <label>)", while 1.0
                        // gives only the mg text.
                        strength != null && strength.units > 1.01 ->
                            "${strength.mgFormatted} mg (= ${pdDoseUnitsLabel(strength.units)})"
                        strength != null ->
                            strength.mgFormatted
                        else -> manualDose.takeIf { it.isNotBlank() }
                    }
                    val base = medication ?: MedicationItem(
                        id = UUID.randomUUID().toString(),
                        name = resolvedName,
                    )
                    onSave(
                        base.copy(
                            name = resolvedName,
                            isCustom = selectedCatalogIndex == -1,
                            drugClass = resolvedClass,
                            dose = resolvedDose,
                            strengthId = strength?.id ?: base.strengthId,
                            catalogId = entry?.id ?: base.catalogId,
                            unitsPerIntake = unitsPerIntake,
                            stockUnits = if (stockTracked) stockUnits else null,
                            times = intakeTimes,
                        ),
                    )
                },
                canSave = canSave,
                saveLabel = "Speichern",
            )
        },
    ) {
        MedFormDialogContent(
            catalogPickerOptions = catalogPickerOptions,
            catalog = catalog,
            classPickerOptions = classPickerOptions,
            strengthPickerOptions = strengthPickerOptions,
            usageTips = usageTips,
            selectedEntry = selectedEntry,
            selectedCatalogIndex = selectedCatalogIndex,
            onCatalogIndexChange = { selectedCatalogIndex = it; selectedStrengthIndex = 0 },
            manualName = manualName,
            onManualNameChange = { manualName = it },
            manualDrugClass = manualDrugClass,
            onManualDrugClassChange = { manualDrugClass = it },
            manualDose = manualDose,
            onManualDoseChange = { manualDose = it },
            selectedStrengthIndex = selectedStrengthIndex,
            onStrengthIndexChange = { selectedStrengthIndex = it },
            unitsPerIntake = unitsPerIntake,
            onUnitsPerIntakeChange = { unitsPerIntake = it },
            stockTracked = stockTracked,
            onStockTrackedChange = { stockTracked = it },
            stockUnits = stockUnits,
            onStockUnitsChange = { stockUnits = it },
            intakeTimes = intakeTimes,
            onIntakeTimesUpdate = { intakeTimes = it },
        )
    }
}

private fun medIntakeRowSnooze(
    onSnooze: (MedSnoozeMinutes: Int) -> Unit,
    minutes: Int,
) {
    onSnooze(minutes)
}
