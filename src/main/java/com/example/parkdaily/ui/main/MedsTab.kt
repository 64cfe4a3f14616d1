package com.example.parkdaily.ui.main

import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.R
import com.example.parkdaily.data.FluctuationState
import com.example.parkdaily.data.MedIntakeItem
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.PatchSiteTableDialog
import com.example.parkdaily.ui.components.SectionHeader
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.tapTarget
import com.example.parkdaily.ui.meds.MedicationTimesWizardScreen
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun MedsTab(
    onNavigateToScan: (() -> Unit)? = null,
    onNavigateToPzn: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val vm = LocalAppViewModel.current
    val context = LocalContext.current
    val scroll = rememberScrollState()
    // The medication list is read from the store on every recomposition, not cached in state.
    val meds = vm.store.medications()
    val intakes = vm.intakes
    // These flags use plain remember. Open dialogs and the symptom draft are reset when the
    // activity is recreated.
    var editing by remember { mutableStateOf<MedicationItem?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    var patchIntake by remember { mutableStateOf<MedIntakeItem?>(null) }
    var showTravel by remember { mutableStateOf(false) }
    var showPatchLog by remember { mutableStateOf(false) }
    var pendingDeleteMed by remember { mutableStateOf<MedicationItem?>(null) }
    var showSymptomDialog by remember { mutableStateOf(false) }
    var symptomDraft by remember { mutableStateOf("") }
    var timesWizardMed by remember { mutableStateOf<MedicationItem?>(null) }

    // The launcher is registered unconditionally during composition. It is used both by the button
    // below and by the view-model request flag.
    val voiceIntakeLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).orEmpty()
            // All recognizer alternatives are joined into one lowercase string, so a keyword found
            // in any alternative counts. Matching uses substrings, so "genommen" also matches
            // inside "eingenommen". A null result or a cancelled recognition becomes an empty list
            // and then a blank string.
            val text = spoken.joinToString(" ").lowercase()
            val doneWords =
                listOf(
                    "genommen",
                    "eingenommen",
                    "erledigt",
                    "fertig",
                )
            val offWords =
                listOf(
                    "off-phase",
                    "off phase",
                    "offphase",
                    "schlecht",
                    "unterversorgt",
                    "geht es mir schlecht",
                )
            val nextIntake = vm.nextIntake
            when {
                // A blank result, for example from a cancelled recognition, is ignored silently
                // with no toast.
                text.isBlank() -> Unit
                // The order of these branches matters. OFF words are checked before the
                // open-intake and done-word checks, so an OFF phase is logged even with no open
                // intake. An utterance that contains both an OFF word and a done word only logs
                // the OFF phase and marks nothing as taken.
                offWords.any { text.contains(it) } -> {
                    // The voice path always logs severity 3. The toast tells the user to refine
                    // the details elsewhere.
                    vm.logFluctuation(FluctuationState.OFF, 3)
                    Toast.makeText(
                        context,
                        "OFF-Phase eingetragen (mittlerer Schweregrad). Details im Fortschritt-Tab ergänzbar.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                // This branch is reached only when no OFF word was heard. So the done-word and
                // "not understood" branches below always have a non-null nextIntake.
                nextIntake == null ->
                    Toast.makeText(context, "Keine offene Einnahme", Toast.LENGTH_SHORT).show()
                doneWords.any { text.contains(it) } -> {
                    // Voice logging always targets vm.nextIntake, not an intake the user picked.
                    // Unlike the row button, it never opens the patch-site dialog.
                    vm.takeIntake(nextIntake.id, null)
                    val label = nextIntake.medication?.name ?: "Medikament"
                    Toast.makeText(
                        context,
                        "Als eingenommen markiert: $label",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
                else ->
                    Toast.makeText(
                        context,
                        "Nicht verstanden — sag z. B. „eingenommen“ oder „OFF-Phase“",
                        Toast.LENGTH_SHORT,
                    ).show()
            }
        }

    // The effect is keyed on the request flag, and the flag is reset right after launching. That
    // way the next request flips it back to true, changes the key again and relaunches
    // recognition. If the flag stayed true, later requests would never restart the effect.
    LaunchedEffect(vm.requestVoiceIntakeLog) {
        if (vm.requestVoiceIntakeLog) {
            launchVoiceIntakeLog(voiceIntakeLauncher, context)
            vm.requestVoiceIntakeLog = false
        }
    }

    // The patch tracker card appears only while at least one medication is a rotigotine patch.
    val hasPatch = meds.any { it.isRotigotinePatch() }
    // The formatter is remembered so it is not rebuilt on every recomposition. Locale.GERMANY
    // keeps the 24-hour "HH:mm" output consistent with the German UI.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.GERMANY) }
    // Changes whenever an intake is taken or a medication is added/removed, so patch sites get re-read.
    val patchDataVersion =
        remember(intakes, meds) {
            // This is the number of taken intakes plus the number of medications. For example, 3
            // taken intakes and 2 medications give 5. Taking one more intake gives 6, which
            // changes the key and reloads the patch sites below.
            intakes.count {
                it.takenAt != null
            } + meds.size
        }

    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(listOf(AppTheme.colors.canvasTop, AppTheme.colors.canvasBottom)),
                ),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Title
            Text(
                "Medikamente",
                style = MaterialTheme.typography.displayLarge,
            )

            // Symptom note
            ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                Text("Symptom notieren", fontWeight = FontWeight.SemiBold)
                Text(
                    "Kurzer Eintrag fürs Tagebuch — z. B. Freezing nach Einnahme.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                )
                Spacer(Modifier.height(10.dp))
                BigButton(
                    text = "Symptom hinzufügen",
                    onClick = { showSymptomDialog = true },
                    variant = BigButtonVariant.SECONDARY,
                    leadingIcon = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Patch site tracker
            if (hasPatch) {
                // The patch sites are read from the store only when patchDataVersion changes, not
                // on every recomposition.
                val sites = remember(patchDataVersion) { vm.store.allPatchSites() }
                ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                    SectionHeader(
                        title = "Neupro Pflaster-Verlauf",
                        trailing = "${sites.size} aktiv",
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Rotigotin (Neupro): Klebestelle mind. 14 Tage nicht wiederholen. " +
                            "Einträge löschen sich nach 14 Tagen von selbst.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
                    )
                    Spacer(Modifier.height(12.dp))
                    BigButton(
                        text = "Pflaster-Tabelle öffnen",
                        onClick = { showPatchLog = true },
                        variant = BigButtonVariant.SECONDARY,
                        leadingIcon = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The first entry in the site list is shown as the latest one. With no sites,
                    // this line is omitted.
                    sites.firstOrNull()?.let { last ->
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Zuletzt: ${last.locationName} (Tag ${last.dayNumber} von 14)",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                        )
                    }
                }
            }

            ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                SectionHeader(
                    title = "Diese Woche",
                    trailing = "Heute",
                )
                Spacer(Modifier.height(8.dp))
                if (intakes.isEmpty()) {
                    Text(
                        "Keine Einnahmen geplant — VoiceOver ansagen oder Medikament hinzufügen.",
                        style = MaterialTheme.typography.bodySmall,
                        color = AppTheme.colors.mutedText,
                    )
                } else {
                    intakes.forEach { intake ->
                        ParkDailyListRow(
                            icon = R.drawable.tabler_circle_dashed,
                            label = intake.medication?.name ?: "",
                            caption = intake.scheduledFor?.took,
                            onClick = null,
                        ) {
                            // The button is enabled only while the intake is untaken. patchIntake
                            // keeps the intake object as it was in this composition; the patch
                            // dialog only uses its id and medicationId.
                            TextButton(
                                onClick = {
                                    vm.takeIntake(intake.id)
                                    // Patches need their application site recorded right after taking.
                                    if (intake.medication?.isRotigotinePatch() == true) {
                                        patchIntake = intake
                                    }
                                },
                                enabled = intake.takenAt == null,
                            ) {
                                Text(
                                    if (intake.takenAt == null) {
                                        "Als genommen"
                                    } else {
                                        "gehaked"
                                    },
                                )
                            }
                            // The checkmark and time appear only once takenAt is set, which is
                            // also when the button above becomes disabled.
                            if (intake.takenAt != null) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                ) {
                                    Icon(
                                        painter = painterResource(R.drawable.tabler_circle_check_filled),
                                        contentDescription = null,
                                        tint = AppTheme.colors.success,
                                        modifier = Modifier.size(18.dp),
                                    )
                                    Text(
                                        timeFormat.format(intake.takenAt),
                                        style = MaterialTheme.typography.labelSmall,
                                        color =
                                            AppTheme.colors.mutedText,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                // The whole row is the toggleable element, and the Switch has onCheckedChange =
                // null. So a tap anywhere on the row flips the setting, and accessibility services
                // announce one switch instead of two controls.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .toggleable(
                                value = vm.ongoingReminderEnabled,
                                onValueChange = { vm.updateOngoingReminder(it) },
                                role = Role.Switch,
                            ).heightIn(min = 48.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Dauer-Erinnerung", style = MaterialTheme.typography.bodyLarge)
                        Text(
                            "Zeigt die nächste Einnahme dauerhaft in der Statusleiste – mit Countdown.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // This Switch only displays the state. Clicks are handled by the row's
                    // toggleable.
                    Switch(
                        checked = vm.ongoingReminderEnabled,
                        onCheckedChange = null,
                    )
                }
            }

            ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                SectionHeader(
                    title = "Medikamente",
                    trailing = "Im Tresor",
                )
                Spacer(Modifier.height(8.dp))
                if (meds.isEmpty()) {
                    Text(
                        "Noch keine Medikamente hinterlegt.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                    )
                    Spacer(Modifier.height(12.dp))
                } else {
                    meds.forEach { med ->
                        ParkDailyListRow(
                            icon = R.drawable.tabler_pill,
                            label = med.name,
                            caption = med.times.joinToString(", "),
                            onClick = { editing = med },
                            badgeText = med.dose,
                        ) {
                            IconButton(
                                onClick = { editing = med },
                            ) {
                                BigIcon(
                                    icon = R.drawable.tabler_pencil,
                                    contentDescription = "${med.name} bearbeiten",
                                    size = 18.dp,
                                )
                            }
                            IconButton(
                                onClick = { pendingDeleteMed = med },
                            ) {
                                BigIcon(
                                    icon = R.drawable.tabler_trash,
                                    contentDescription = "${med.name} löschen",
                                    size = 18.dp,
                                )
                            }
                        }
                    }
                }
                MedicationQuickAddActions(
                    onNavigateToScan = onNavigateToScan,
                    onNavigateToPzn = onNavigateToPzn,
                    onManualAdd = { showAdd = true },
                )
            }

            // The voice and travel actions appear only after at least one medication exists.
            if (meds.isNotEmpty()) {
                BigButton(
                    text = "Per Sprache eintragen",
                    onClick = { launchVoiceIntakeLog(voiceIntakeLauncher, context) },
                    variant = BigButtonVariant.SECONDARY,
                    leadingIcon = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                BigButton(
                    text = "Reise-/Zeitzonen-Modus",
                    onClick = { showTravel = true },
                    variant = BigButtonVariant.SECONDARY,
                    leadingIcon = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // Undo banner after an intake was taken
        AnimatedVisibility(
            visible = vm.undoTakeId != null,
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
        ) {
            // Falls back to a generic word when no label was recorded for the undoable intake.
            val label = vm.undoTakeLabel ?: "Medikament"
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(AppTheme.colors.success, RoundedCornerShape(16.dp))
                        .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        painter = painterResource(R.drawable.tabler_circle_check_filled),
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(20.dp),
                    )
                    // The polite live region makes screen readers announce the confirmation
                    // without interrupting current speech.
                    Text(
                        "$label gespeichert",
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        style =
                            MaterialTheme.typography.labelLarge.copy(
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                            ),
                    )
                }
                Box(
                    modifier =
                        Modifier
                            .background(Color.White.copy(alpha = 0.2f), CircleShape)
                            .tapTarget(Role.Button) { vm.undoLastTake() }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Text(
                        "Rückgängig",
                        style = MaterialTheme.typography.labelSmall.copy(color = Color.White),
                    )
                }
            }
        }
    }

    // A newly added medication is saved first and then passed straight to the times wizard.
    // Editing an existing medication never opens the wizard.
    if (showAdd) {
        MedFormDialog(null, { showAdd = false }) { med ->
            vm.saveMedication(med)
            showAdd = false
            timesWizardMed = med
        }
    }

    editing?.let { med ->
        MedFormDialog(med, { editing = null }) { updated ->
            vm.saveMedication(updated)
            editing = null
        }
    }

    // usePlatformDefaultWidth = false together with fillMaxSize lets the wizard cover the full
    // screen instead of the platform dialog width.
    timesWizardMed?.let { med ->
        Dialog(
            onDismissRequest = { timesWizardMed = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(modifier = Modifier.fillMaxSize()) {
                // The wizard saves a copy of the medication it was opened with, with only the
                // times replaced. Dismissing it saves nothing, so the times entered in the form
                // stay as they are.
                MedicationTimesWizardScreen(
                    med.name,
                    med.dose,
                    med.times,
                    { times ->
                        vm.saveMedication(med.copy(times = times))
                        timesWizardMed = null
                    },
                    { timesWizardMed = null },
                )
            }
        }
    }

    // The confirm callback only deletes. The dialog stays composed until the dismiss callback
    // clears pendingDeleteMed.
    pendingDeleteMed?.let { med ->
        DeleteMedicationConfirmDialog(
            med.name,
            { vm.deleteMedication(med.id) },
            { pendingDeleteMed = null },
        )
    }

    if (showTravel) {
        TravelModeDialog({ showTravel = false })
    }

    if (showPatchLog) {
        PatchSiteTableDialog(vm.store) { showPatchLog = false }
    }

    patchIntake?.let { intake ->
        PatchSiteDialog(intake.id, intake.medicationId) { patchIntake = null }
    }

    // Saving a blank draft stores nothing and shows no toast, but it still clears the draft and
    // closes the dialog. Cancelling or dismissing keeps the draft, so it reappears when the dialog
    // opens again.
    if (showSymptomDialog) {
        AlertDialog(
            onDismissRequest = { showSymptomDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (symptomDraft.isNotBlank()) {
                            // The note is trimmed before it is stored. The isNotBlank check
                            // guarantees it is never empty.
                            vm.logSymptom(symptomDraft.trim())
                            Toast.makeText(context, "Symptom gespeichert", Toast.LENGTH_SHORT).show()
                        }
                        symptomDraft = ""
                        showSymptomDialog = false
                    },
                ) {
                    Text("Speichern")
                }
            },
            dismissButton = {
                TextButton(onClick = { showSymptomDialog = false }) {
                    Text("Abbrechen")
                }
            },
            title = { Text("Symptom notieren") },
            text = {
                OutlinedTextField(
                    value = symptomDraft,
                    onValueChange = { symptomDraft = it },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }
}
