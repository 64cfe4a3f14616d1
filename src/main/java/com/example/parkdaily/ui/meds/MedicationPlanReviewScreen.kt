/*
 * Shows a medication plan read from a barcode for review, lets the user edit each entry, and saves
 * the chosen entries as medications. A list of row states is built once from the plan, then a
 * launched effect walks the rows that carry a PZN, looks them up, fills in missing fields and sets
 * each row's lookup status. ReviewRowCard and LookupStatusView read and write those row objects
 * directly, so edits and lookup results share the same state. The import button hands the rows to
 * doImport, which saves every importable row through the view model and then opens a success
 * dialog whose dismissal navigates back.
 */
package com.example.parkdaily.ui.meds

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.painterResource
import com.example.parkdaily.R
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationInfoService
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.PZNLookupService
import com.example.parkdaily.data.ParsedBMPPlan
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.MedicationInfoButton
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.ParkDailyTimePickerDialog
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.parseClockTime
import com.example.parkdaily.ui.components.formatClockTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns all screen-level state (rows, import flag, count, dialog flag) and passes it down; cards
 * change rows in place, and doImport reports back only through the two setter lambdas it receives.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MedicationPlanReviewScreen(
    plan: ParsedBMPPlan,
    viewModel: AppViewModel,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both services are remembered so a recomposition reuses the same instances rather than
    // building new ones from the context each time.
    val pznService = remember { PZNLookupService(context) }
    val medicationInfoService = remember { MedicationInfoService(context) }

    // One mutable row state per medication from the plan.
    val rows = remember {
        mutableStateListOf<BMPReviewRowState>().apply {
            addAll(plan.medications.map { med ->
                val initialTimes = mutableListOf<String>()
                // Each plan slot with a positive amount adds a fixed clock time; a null amount
                // counts as zero, so morgens 1.0, mittags null, abends 0.5 gives ["08:00",
                // "18:00"].
                if ((med.morgens ?: 0.0) > 0.0) initialTimes += "08:00"
                if ((med.mittags ?: 0.0) > 0.0) initialTimes += "12:00"
                if ((med.abends ?: 0.0) > 0.0) initialTimes += "18:00"
                if ((med.nachts ?: 0.0) > 0.0) initialTimes += "22:00"
                // A plan entry with no positive slot still starts with one time, so no row begins
                // with an empty times list.
                if (initialTimes.isEmpty()) initialTimes += "08:00"
                // An empty trade name falls back to the substance; if both are missing the name
                // starts as "" and can be filled by the PZN lookup or by the user.
                val name = med.handelsname?.takeIf { it.isNotEmpty() } ?: med.wirkstoff.orEmpty()
                val dose = med.staerke.orEmpty()
                BMPReviewRowState(
                    id = med.id,
                    source = med,
                    name = name,
                    dose = dose,
                    times = initialTimes,
                    drugClass = MedicationInfoService.inferDrugClass(name, med.wirkstoff ?: "")
                )
            })
        }
    }

    var showSuccessDialog by remember { mutableStateOf(false) }
    // Holds the number of rows handed to the save loop, shown in the success dialog text.
    var importedCount by remember { mutableStateOf(0) }
    // Set by the first tap; the screen is left after the import, so it stays set.
    var isImporting by remember { mutableStateOf(false) }

    // Look up every row that carries a PZN and fill in what is still missing.
    LaunchedEffect(plan) {
        // Rows are looked up one after another in list order, so a slow lookup holds back the
        // status of every row after it.
        rows.forEach { row ->
            val pzn = row.source.pzn?.trim() ?: return@forEach
            if (pzn.isEmpty()) return@forEach
            // Setting Loading before the call lets LookupStatusView show the spinner while this
            // row waits.
            row.lookupStatus = BMPReviewRowState.LookupState.Loading
            val result = pznService.lookup(pzn)
            if (result != null) {
                // Only blank fields are filled, so a name or dose from the plan, or one the user
                // typed before the result arrived, is kept.
                if (row.name.isBlank()) row.name = result.name
                if (row.dose.isBlank()) row.dose = result.dose.orEmpty()
                row.resolvedForm = result.form
                row.lookupSubstances = result.substances
                row.catalogId = result.catalogId
                // A class from the lookup wins; otherwise it is inferred from the looked-up name
                // and all substances joined by spaces.
                row.drugClass = result.drugClass ?: MedicationInfoService.inferDrugClass(
                    result.name,
                    result.substances.joinToString(" ")
                )
                row.resolvedPackUnit = result.packUnit
                // Stock is prefilled from the pack size only while the field is empty, for example
                // a pack size of 100 becomes the text "100".
                if (row.stockText.isBlank() && result.packSize != null) {
                    row.stockText = result.packSize.toString()
                }
                row.lookupStatus = BMPReviewRowState.LookupState.Found(result.name)
            } else {
                // A null result marks the row Failed, which makes LookupStatusView ask for a name
                // with the PZN shown.
                row.lookupStatus = BMPReviewRowState.LookupState.Failed
            }
        }
    }

    // First and last name are trimmed and blanks dropped; if only the last name is present it is
    // used alone, and if neither is present the result is null and the header line is hidden.
    val patientName = remember(plan) {
        listOfNotNull(
            plan.patientFirstName?.trim()?.takeIf { it.isNotEmpty() },
            plan.patientLastName?.trim()?.takeIf { it.isNotEmpty() }
        ).joinToString(" ").takeIf { it.isNotEmpty() }
    }

    // Read during composition, so the button's enabled state follows changes to the rows.
    val canImport = rows.any { it.isImportable }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Medikationsplan") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Zurück"
                        )
                    }
                }
            )
        },
        bottomBar = {
            Surface(
                tonalElevation = 3.dp
            ) {
                Box(modifier = Modifier.padding(16.dp)) {
                    // The button stays disabled when no row is importable or once an import has
                    // started.
                    BigButton(
                        "Importieren",
                        onClick = {
                            // Checked here too, as a second tap can arrive before recomposition.
                            if (isImporting) return@BigButton
                            isImporting = true
                            doImport(rows, scope, { importedCount = it }, viewModel) { showSuccessDialog = it }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        variant = BigButtonVariant.PRIMARY,
                        enabled = canImport && !isImporting
                    )
                }
            }
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (patientName != null) {
                Text(
                    text = "Plan für: $patientName",
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // An empty plan shows only a notice, and canImport is then false, so nothing can be
            // imported.
            if (rows.isEmpty()) {
                Text(
                    text = "Im Barcode wurden keine Medikamente gefunden.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                rows.forEach { row ->
                    ReviewRowCard(row = row)
                }
            }
        }
    }

    // Confirming and dismissing both close the dialog and leave the screen the same way.
    if (showSuccessDialog) {
        AlertDialog(
            onDismissRequest = {
                showSuccessDialog = false
                onNavigateBack()
            },
            confirmButton = {
                AppTextButton(onClick = {
                    showSuccessDialog = false
                    onNavigateBack()
                }, text = "OK")
            },
            title = {
                Text("Import abgeschlossen")
            },
            text = {
                Text("$importedCount Medikament${if (importedCount == 1) "" else "e"} importiert")
            }
        )
    }
}

/**
 * Takes a snapshot of the importable rows when called, reports their count at once, then saves
 * them one by one in a coroutine on the given scope and raises the dialog only after the loop
 * ends. Because the scope is the screen's remembered scope, leaving the composition cancels any
 * saves not yet started.
 */
private fun doImport(
    rows: List<BMPReviewRowState>,
    scope: CoroutineScope,
    setCount: (Int) -> Unit,
    viewModel: AppViewModel,
    setShowDialog: (Boolean) -> Unit
) {
    // Filtering happens at tap time, so a row edited after the tap is neither added to nor removed
    // from this import.
    val importable = rows.filter { it.isImportable }
    // The count is set before any save runs and equals the number of rows passed to
    // saveMedication.
    setCount(importable.size)
    scope.launch {
        // Each item gets trimmed name and dose, a separate copy of the times list, a drug class
        // defaulting to other, and stock that is null when the trimmed text is empty or not a
        // number.
        importable.forEach { row ->
            val item = MedicationItem(
                name = row.name.trim(),
                dose = row.dose.trim(),
                times = row.times.toList(),
                // Levodopa if either the resolved class or the inferred class says so.
                isLevodopa = row.drugClass == MedDrugClass.levodopa ||
                    MedicationInfoService.inferDrugClass(row.name, row.lookupSubstances.joinToString(" ")) == MedDrugClass.levodopa,
                catalogId = row.catalogId,
                drugClass = row.drugClass ?: MedDrugClass.other,
                stockUnits = row.stockText.trim().toIntOrNull()
            )
            // Saves run in row order; each one is started only after the previous call has
            // returned.
            viewModel.saveMedication(item)
        }
        // Runs only after the loop has finished, so the dialog appears once every row has been
        // handled.
        setShowDialog(true)
    }
}

/**
 * Renders one editable row and writes every change straight into the row object; editingTimeIndex
 * is local and null means no time picker is open.
 */
@Composable
private fun ReviewRowCard(row: BMPReviewRowState) {
    var editingTimeIndex by remember { mutableStateOf<Int?>(null) }

    ParkDailyCard(
        modifier = Modifier.fillMaxWidth()
    ) {
        // Include/exclude toggle
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Importieren",
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
            )
            // Turning the switch off sets included to false on the row; the switch writes only
            // that field.
            Switch(
                checked = row.included,
                onCheckedChange = { value ->
                    row.included = value
                }
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Editable name
        OutlinedTextField(
            value = row.name,
            onValueChange = { row.name = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Medikamentenname") },
            singleLine = true
        )

        Spacer(modifier = Modifier.height(8.dp))

        // PZN lookup status
        LookupStatusView(row = row)

        Spacer(modifier = Modifier.height(8.dp))

        // The name is passed only when not blank; the substance prefers looked-up substances
        // joined by " / " and falls back to the plan's substance when none were found.
        MedicationInfoButton(
            name = row.name.takeIf { it.isNotBlank() },
            substance = row.lookupSubstances.joinToString(" / ")
                .takeIf { it.isNotBlank() }
                ?: row.source.wirkstoff,
            label = "Infos & KI"
        )

        Spacer(modifier = Modifier.height(10.dp))

        // Editable dose
        OutlinedTextField(
            value = row.dose,
            onValueChange = { row.dose = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Dosierung") },
            singleLine = true
        )

        // Stock field
        Spacer(modifier = Modifier.height(10.dp))
        // Non-digits are dropped as the user types, so "12 St" becomes "12" and doImport can read
        // it with toIntOrNull; the label adds the pack unit when the lookup supplied one.
        OutlinedTextField(
            value = row.stockText,
            onValueChange = { newValue ->
                row.stockText = newValue.filter { it.isDigit() }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (row.resolvedPackUnit.isNullOrBlank()) "Bestand" else "Bestand (${row.resolvedPackUnit})") },
            placeholder = { Text("Anzahl") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )

        // Freitext from BMP plan
        val freitextDosierung = row.source.freitextDosierung
        // The plan's free-text dosage is shown only as a hint; it is not copied into the dose
        // field.
        if (freitextDosierung != null) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Dosierung laut Plan: $freitextDosierung",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Times section
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = "Uhrzeiten",
            style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Tapping a time opens the picker for that index; each time entry has its own remove
            // button.
            row.times.forEachIndexed { index, time ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.clickable { editingTimeIndex = index }
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.tabler_sun),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = AppTheme.colors.primary
                        )
                        Text(
                            text = time,
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                    // Removal builds a new list without that index and assigns it to row.times
                    // instead of changing the old list in place; removing the last entry leaves
                    // the row with no times.
                    IconButton(onClick = {
                        row.times = row.times.toMutableList().apply { removeAt(index) }
                    }) {
                        Icon(
                            painter = painterResource(id = R.drawable.tabler_x),
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            // A new entry always starts at 08:00, and the same time may appear more than once.
            AppTextButton(
                onClick = {
                    row.times = row.times.toMutableList().apply { add("08:00") }
                },
                text = "+ Uhrzeit hinzufügen"
            )
        }
    }

    // Time picker for the tapped time entry
    if (editingTimeIndex != null) {
        // The index is captured when the dialog is built, so onConfirm writes back to the entry
        // that was tapped.
        val timeIndex = editingTimeIndex!!
        // getOrNull falls back to 08:00 if the list no longer has an entry at this index.
        val (h, m) = parseClockTime(row.times.getOrNull(timeIndex) ?: "08:00")
        ParkDailyTimePickerDialog(
            initialHour = h,
            initialMinute = m,
            onConfirm = { hour, minute ->
                val updated = row.times.toMutableList()
                updated[timeIndex] = formatClockTime(hour, minute)
                row.times = updated
                editingTimeIndex = null
            },
            onDismiss = { editingTimeIndex = null }
        )
    }
}

/**
 * Maps the row's lookup status to a single status line: a hint, a spinner with text, the found
 * name, or a failure message.
 */
@Composable
private fun LookupStatusView(row: BMPReviewRowState) {
    when (val status = row.lookupStatus) {
        is BMPReviewRowState.LookupState.Idle -> {
            // The Idle hint appears only for rows the plan marks as needing a name, that are still
            // unnamed and have no PZN; rows with a PZN get their message from the lookup result
            // instead.
            if (row.source.needsManualName && row.name.isBlank() && row.source.pzn.isNullOrEmpty()) {
                Text(
                    text = "Name unbekannt — bitte eintragen",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
        is BMPReviewRowState.LookupState.Loading -> {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp
                )
                Text(
                    text = "PZN wird nachgeschlagen…",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        is BMPReviewRowState.LookupState.Found -> {
            // The label is the name the lookup returned, so it stays the same even if the user
            // later edits the name field.
            val label = status.label
            Text(
                text = "Gefunden: $label",
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                color = AppTheme.colors.primary
            )
        }
        is BMPReviewRowState.LookupState.Failed -> {
            // With a PZN the message includes it in parentheses; without one the part is empty and
            // the text reads "Name unbekannt  — bitte eintragen".
            val pznPart = row.source.pzn?.let { "(PZN $it)" }.orEmpty()
            Text(
                text = "Name unbekannt $pznPart — bitte eintragen",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
