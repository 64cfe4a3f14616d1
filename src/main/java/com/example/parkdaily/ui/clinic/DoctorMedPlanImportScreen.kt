/*
 * Previews a doctor's medication plan against the medications already stored and lets the user
 * start a single import of it. Each entry of the resolved plan gets a key from its trimmed,
 * lowercased name and dose, and that key is checked against keys built from
 * vm.store.medications(). Rows are marked as new or already present, and the number of new entries
 * drives the headline and the import button. Pressing import runs vm.importDoctorMedPlan in this
 * composition's coroutine scope, keeps the returned result for a summary card and passes it to
 * onFinished. The isImporting and result states gate every button, so no second import can start.
 */
package com.example.parkdaily.ui.clinic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.ClinicAPI
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.ParkDailyCard

import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Shows the medications of a doctor's plan, marks those already present
 * (same name and dose) and imports the new ones.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DoctorMedPlanImportScreen(
    plan: ClinicAPI.DoctorMedPlan,
    onFinished: (AppViewModel.DoctorMedPlanImportResult) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val vm = LocalAppViewModel.current
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    // While true, the close, cancel and import buttons are all disabled. Once result is non-null,
    // the import button stays disabled and the summary card is shown.
    var isImporting by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<AppViewModel.DoctorMedPlanImportResult?>(null) }

    val items = plan.resolvedPlan().medications
    // The key set is rebuilt only when the list from vm.store.medications() differs, by equality,
    // from the one used last time. For example, a stored entry named " Levodopa" with dose "100
    // MG" becomes the key "levodopa|100 mg".
    val existingKeys = remember(vm.store.medications()) {
        vm.store.medications().map { medicationDedupeKey(it.name, it.dose) }.toSet()
    }
    // Plan entries are compared only with the stored medications, not with each other, so two
    // identical entries in the same plan both count as new. For example, 5 entries of which 2
    // match stored keys give newCount 3.
    val newCount = items.count { !it.isDup(existingKeys) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ParkDaily") },
                // Like Cancel, closing waits for a running import, so it can't be cut off partway.
                navigationIcon = { AppTextButton("Schließen", onClick = { if (!isImporting) onDismiss() }, enabled = !isImporting) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.canvasTop),
            )
        },
    ) { padding ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(padding)
                .background(Brush.verticalGradient(listOf(colors.canvasTop, colors.canvasBottom)))
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(plan.title.ifBlank { "Medikamentenplan" },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold)
            if (plan.createdAt.isNotBlank()) {
                Text("Gesendet: ${plan.createdAt}",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f))
            }
            // With the numbers above, this reads "5 Medikamente · 3 neu".
            Text("${items.size} Medikamente · $newCount neu",
                color = colors.primary,
                fontWeight = FontWeight.SemiBold)

            ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                items.forEachIndexed { idx, med ->
                    val isDup = med.isDup(existingKeys)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The circle is muted grey with "−" for an entry already present, and
                        // primary-tinted with "+" for a new one.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .background(
                                    color = if (isDup) MaterialTheme.colorScheme.onBackground.copy(alpha = 0.12f)
                                            else colors.primary.copy(alpha = 0.12f),
                                    shape = CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                if (isDup) "−" else "+",
                                color = if (isDup) MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f)
                                        else colors.primary,
                            )
                        }
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                            Text(med.name, fontWeight = FontWeight.SemiBold)
                            // The dose line is left out when the dose is blank. Such an entry's
                            // key ends in "|", so it matches only stored medications whose dose is
                            // also blank.
                            if (med.dose.isNotBlank()) Text(med.dose, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
                            // The times pass through ClinicAPI.normalizeMedTimes and are then
                            // joined with " · ". An empty result renders as an empty line.
                            Text(
                                ClinicAPI.normalizeMedTimes(med.times).joinToString(" · "),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f),
                            )
                            if (isDup) Text("Bereits im Plan",
                                style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    // The divider is drawn only between rows, never after the last one.
                    if (idx < items.lastIndex) HorizontalDivider()
                }
            }

            // This card appears only after an import has returned. It shows the counts reported by
            // the view model, not the newCount computed here.
            result?.let {
                ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                    Text("Import fertig", fontWeight = FontWeight.SemiBold)
                    Text("${it.added} neu · ${it.skipped} übersprungen")
                    if (it.addedNames.isNotEmpty()) {
                        Text(it.addedNames.joinToString(", "),
                            color = colors.primary)
                    }
                }
            }

            // The label checks the running import first, so "Importiere…" wins even when newCount
            // is 0.
            BigButton(
                text = when {
                    isImporting -> "Importiere…"
                    newCount == 0 -> "Nichts Neues"
                    else -> "$newCount Medikamente übernehmen"
                },
                onClick = {
                    if (isImporting || newCount == 0 || result != null) return@BigButton
                    isImporting = true
                    scope.launch {
                        // Suspends until the view model finishes the import. result is set before
                        // isImporting is cleared, so the enabled condition never turns true
                        // between the two steps. onFinished runs last, after both states are
                        // updated.
                        val r = vm.importDoctorMedPlan(plan)
                        result = r
                        isImporting = false
                        onFinished(r)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                variant = BigButtonVariant.PRIMARY,
                enabled = !isImporting && newCount > 0 && result == null,
            )
            // Cancel calls onDismiss directly and stays usable after an import has finished. It is
            // blocked only while an import runs.
            BigButton(
                text = "Abbrechen",
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                variant = BigButtonVariant.SECONDARY,
                enabled = !isImporting,
            )
            Text(
                "Vorhandene Medikamente mit gleichem Namen und gleicher Dosis werden übersprungen. " +
                    "Erinnerungen werden neu geplant.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

// Case-insensitive "name|dose" key used to detect medications already present.
private fun medicationDedupeKey(name: String, dose: String) =
    "${name.trim().lowercase(Locale.ROOT)}|${dose.trim().lowercase(Locale.ROOT)}"

/**
 * True when a stored medication has the same name and dose after trimming and ROOT-locale
 * lowercasing. Differences in times are ignored.
 */
private fun ClinicAPI.PlanMedication.isDup(existing: Set<String>): Boolean =
    existing.contains(medicationDedupeKey(name, dose))
