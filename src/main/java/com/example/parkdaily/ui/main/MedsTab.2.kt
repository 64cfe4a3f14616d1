package com.example.parkdaily.ui.main

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.DashboardStats
import com.example.parkdaily.data.MedIntakeItem
import com.example.parkdaily.data.MedJournalItem
import com.example.parkdaily.data.MedicationInput
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.RotigotinePatchChangeItem
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.SectionHeader
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
private fun MedsTab(
    vm: AppViewModel,
    dashboard: DashboardStats,
    intakes: List<MedIntakeItem>,
    meds: List<MedicationItem>,
    journal: List<MedJournalItem>,
    patchHistory: List<RotigotinePatchChangeItem>,
    onSaveMed: (MedicationItem?, MedicationInput) -> Unit,
    onPickTime: (String, (String) -> Unit) -> Unit,
    timeFormat: SimpleDateFormat,
    dateLabel: SimpleDateFormat,
) {
    val ctx = LocalContext.current
    var editingMed by remember { mutableStateOf<MedicationItem?>(null) }
    var showAddMed by remember { mutableStateOf(false) }
    var patchIntake by remember { mutableStateOf<MedIntakeItem?>(null) }
    var showTravelMode by remember { mutableStateOf(false) }
    var showPatchDialog by remember { mutableStateOf(false) }
    var pendingDeleteMed by remember { mutableStateOf<MedicationItem?>(null) }
    var showSymptomEditor by remember { mutableStateOf(false) }
    // remember has no key, so this holds the symptoms from first composition and ignores later
    // dashboard updates.
    var symptomText by remember { mutableStateOf(dashboard.morningSymptoms) }
    var timesWizardMed by remember { mutableStateOf<MedicationItem?>(null) }

    // Any result other than RESULT_OK, such as a cancelled recognition, is dropped without logging
    // or a toast.
    val voiceLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A missing result list or an empty one yields "", which matches nothing and is
            // reported as not recognised.
            val spoken = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                .orEmpty()
            // The German locale keeps lowercasing consistent with the German keywords matched
            // below.
            val lower = spoken.lowercase(Locale.GERMAN)
            // Checks are plain substring tests run in order, so a phrase holding both "aus" and
            // "eingenommen" logs "off", and any word that merely contains "ok" counts as taken.
            val action = when {
                "off" in lower || "aus" in lower -> "off"
                "eingenommen" in lower || "erledigt" in lower || "ok" in lower -> "taken"
                else -> null
            }
            if (action == null) {
                Toast.makeText(ctx, "Nicht erkannt: \u201e$spoken\u201c", Toast.LENGTH_SHORT).show()
            } else {
                vm.logMedAction(action, null, spoken)
                Toast.makeText(ctx, "Erfasst: $spoken", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun launchVoiceIntakeLog() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Sag \u201eeingenommen\u201c oder \u201eOFF-Phase\u201c")
        }
        // launch throws when no activity handles speech recognition, so failure shows a toast
        // instead of crashing.
        runCatching { voiceLauncher.launch(intent) }
            .onFailure { Toast.makeText(ctx, "Spracherkennung nicht verf\u00fcgbar", Toast.LENGTH_SHORT).show() }
    }

    ParkDailyCard {
        SectionHeader("Einnahmeplan heute")
        Spacer(Modifier.height(12.dp))
        if (intakes.isEmpty()) {
            Text("Keine Einnahmen f\u00fcr heute geplant.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), style = MaterialTheme.typography.bodyMedium)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A take on an intake without a medication does nothing.
                intakes.forEach { intake ->
                    MedIntakeRow(
                        intake,
                        timeFormat,
                        onTake = {
                            val med = intake.medication ?: return@MedIntakeRow
                            // Rotigotine patches are confirmed separately instead of being taken directly
                            if (med.isRotigotinePatch()) {
                                // The intake is not marked taken here; it only stores the intake
                                // awaiting patch confirmation.
                                patchIntake = intake
                            } else {
                                vm.takeIntake(intake.id, null)
                            }
                        },
                        onSnooze = { minutes -> vm.snoozeIntake(intake, minutes) },
                    )
                }
            }
        }
    }

}
