package com.example.parkdaily.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.PDMedicationCatalogEntry
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.MedicationPhotoScanButton
import com.example.parkdaily.ui.components.ParkDailyPicker
import com.example.parkdaily.ui.components.ParkDailyTimeField
import com.example.parkdaily.ui.components.nextSuggestedClockTime

// Scrolling content of the medication form dialog: catalog picker, manual
// fields, usage hints, stock tracking and intake-time list. The state is
// owned by the dialog and passed in.
@Composable
@Suppress("ASSIGNED_VALUE_IS_NEVER_READ")
private fun MedFormDialogContent(
    catalogOptions: List<String>,
    catalog: List<PDMedicationCatalogEntry>,
    classOptions: List<MedDrugClass>,
    strengthOptions: List<String>,
    usageTips: List<String>,
    selectedEntry: PDMedicationCatalogEntry?,
    selectedCatalogIndexState: MutableState<Int>,
    selectedStrengthIndexState: MutableState<Int>,
    manualNameState: MutableState<String>,
    manualClassState: MutableState<MedDrugClass>,
    manualDoseState: MutableState<String>,
    unitsPerIntakeState: MutableState<Double>,
    stockTrackedState: MutableState<Boolean>,
    stockUnitsState: MutableState<Int>,
    intakeTimesState: MutableState<List<String>>,
) {
    // These delegates read and write the dialog-owned states, so every assignment below reaches
    // the dialog. The writes look unread here, which is why the warning is suppressed.
    var selectedCatalogIndex by selectedCatalogIndexState
    var selectedStrengthIndex by selectedStrengthIndexState
    var manualName by manualNameState
    var manualClass by manualClassState
    var manualDose by manualDoseState

    var units by unitsPerIntakeState
    var stockTracked by stockTrackedState
    var stockUnits by stockUnitsState
    var intakeTimes by intakeTimesState

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Catalog picker
        ParkDailyPicker(
            label = "Medikament",
            selectedIndex = selectedCatalogIndex,
            options = catalogOptions,
            onSelect = { i ->
                selectedCatalogIndex = i
                selectedStrengthIndex = -1
                val e = catalog[i]
                manualName = e.name
                manualClass = e.drugClass
            },
            placeholder = "Aus Datenbank wählen",
            sheetTitle = "Medikament wählen",
        )

        // -1 means no catalog entry is chosen, so the manual fields are shown. Picking an entry
        // sets its index, resets the strength to -1 and copies the entry's name and class into the
        // manual fields.
        if (selectedCatalogIndex == -1) {
            // Photo scan (OCR suggestion for name and dose)
            MedicationPhotoScanButton(
                onSuggestion = { s ->
                    s.name?.let { manualName = it }
                    s.dose?.let { manualDose = it }
                },
            )
            // Only non-null suggestion fields overwrite the name or dose. A missing field leaves
            // the existing text as it is.
            Text(
                "Vorschlag aus dem Foto — bitte prüfen, bevor du speicherst.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            )

            // Manual-entry fallback
            OutlinedTextField(value = manualName, onValueChange = { manualName = it },
                label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = manualDose, onValueChange = { manualDose = it },
                label = { Text("Stärke (z.B. 100mg)") }, modifier = Modifier.fillMaxWidth())
            ParkDailyPicker(
                label = "Wirkstoffklasse",
                selectedIndex = manualClass,
                options = classOptions,
                onSelect = { manualClass = it },
                sheetTitle = "Wirkstoffklasse",
            )
        } else {
            // Strength picker
            val strengthOpts = strengthOptions
            // A negative strength index is passed as null, so the picker shows its placeholder.
            // This happens right after a new catalog entry is chosen.
            ParkDailyPicker(
                label = "Wirkstärke",
                selectedIndex = if (selectedStrengthIndex >= 0) selectedStrengthIndex else null,
                options = strengthOpts,
                onSelect = { selectedStrengthIndex = it },
                placeholder = "Stärke wählen",
                sheetTitle = "Wirkstärke",
            )
            if (usageTips.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AppTheme.colors.primary.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Hinweise", style = MaterialTheme.typography.labelLarge, color = AppTheme.colors.primary)
                    usageTips.forEach { tip ->
                        Text("• $tip", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // This note is shown only for the catalog entry with this exact id.
            if (selectedEntry?.id == "opicapon") {
                Text(
                    "Ongentys (Opicapon) wird in der Regel einmal täglich eingenommen — 1 Stunde vorher und nachher keine Nahrung.",
                    style = MaterialTheme.typography.labelSmall,
                    color = AppTheme.colors.accent,
                )
            }
        }

        // Dose units (0.25 steps)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The value prints as a Double, for example "1.5".
            Text("Einheiten je Einnahme: $units", style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Decrements only while above 0.25, so 0.25 is the floor: 0.75 → 0.5 → 0.25, then
                // nothing. Quarters are exact in binary, so repeated steps do not drift.
                UnitStepperButton(
                    text = "−",
                    contentDescription = "Einheit verringern",
                    onClick = { if (units > 0.25) units -= 0.25 },
                )
                // Increments only while below 10.0. Starting from a quarter step, 9.75 → 10.0 is
                // the last step.
                UnitStepperButton(
                    text = "+",
                    contentDescription = "Einheit erhöhen",
                    onClick = { if (units < 10.0) units += 0.25 },
                )
            }
        }

        // Stock toggle + amount
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(
                    value = stockTracked,
                    role = Role.Switch,
                    onValueChange = { stockTracked = it },
                )
                .heightIn(min = 48.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The whole row is the toggle target. Its minimum height is 48dp.
            Column(modifier = Modifier.weight(1f)) {
                Text("Vorrat verfolgen", style = MaterialTheme.typography.bodyLarge)
                Text("Warnt dich, bevor die Tabletten ausgehen.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
            }
            Spacer(Modifier.width(12.dp))
            // The switch has no click handler of its own, so a tap toggles once, through the row.
            Switch(checked = stockTracked, onCheckedChange = null)
        }
        if (stockTracked) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Vorrat: $stockUnits Einheiten", style = MaterialTheme.typography.bodyLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Decrements only when at least 10 remain, so the stock never goes negative.
                    // At 5 it stays at 5.
                    UnitStepperButton(
                        text = "−",
                        contentDescription = "Vorrat verringern",
                        onClick = { if (stockUnits >= 10) stockUnits -= 10 },
                    )
                    // Increments only while below 990. From a multiple of 10, 990 is the maximum.
                    // From 985 it can reach 995.
                    UnitStepperButton(
                        text = "+",
                        contentDescription = "Vorrat erhöhen",
                        onClick = { if (stockUnits < 990) stockUnits += 10 },
                    )
                }
            }
        }

        // Intake times
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("Einnahmezeiten", style = MaterialTheme.typography.titleMedium)
                // One time gets its own wording. Any other count, including 0, shows as "N
                // Zeiten".
                Text(
                    text = if (intakeTimes.size == 1) "Eine Zeit — tippe zum Ändern" else "${intakeTimes.size} Zeiten",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                )
            }
            // The new time comes from the existing list, and the result is a new list, so the
            // state registers the change.
            IconButton(
                onClick = {
                    val next = nextSuggestedClockTime(intakeTimes)
                    intakeTimes = (intakeTimes + next)
                },
            ) {
                Icon(Icons.Default.AddBox, contentDescription = "Weitere Uhrzeit")
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each row captures its own index, and edits replace only that slot. A copied list is
            // assigned so the state sees a new value.
            intakeTimes.forEachIndexed { index, raw ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ParkDailyTimeField(
                        value = raw,
                        onValueChange = { v ->
                            val t = intakeTimes.toMutableList()
                            t[index] = v
                            intakeTimes = t
                        },
                        modifier = Modifier.weight(1f),
                        label = "Uhrzeit ${index + 1}",
                    )
                    // The remove button appears only when more than one time exists. Removing
                    // cannot empty the list from this screen.
                    if (intakeTimes.size > 1) {
                        IconButton(
                            onClick = {
                                intakeTimes = intakeTimes.toMutableList().also { it.removeAt(index) }
                            },
                            modifier = Modifier.padding(top = 18.dp),
                        ) {
                            Icon(Icons.Default.RemoveCircleOutline, contentDescription = "Zeit entfernen")
                        }
                    }
                }
            }
            // This adds a time the same way as the icon button above.
            BigButton(
                "Weitere Uhrzeit",
                {
                    val next = nextSuggestedClockTime(intakeTimes)
                    intakeTimes = (intakeTimes + next)
                },
                Modifier.fillMaxWidth(),
                BigButtonVariant.SECONDARY,
                true,
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}
