/*
 * Builds the medications tab: a scrolling column of cards for symptom notes, the rotigotine patch
 * log, today's intakes, an ongoing-reminder switch and the stored medication list, with an undo
 * banner floating above it. All data and actions go through the AppViewModel taken from
 * LocalAppViewModel. The cards mostly set local MutableState flags, and MedsTab then shows the
 * matching dialog after its Box, so the add, edit, delete, times-wizard, travel, patch-site and
 * symptom dialogs all follow that state. MedFormDialog builds a MedicationItem either from a
 * catalog entry and strength or from the manual fields, and a newly added item then opens the
 * times wizard. Voice results are matched against keyword lists and turned into fluctuation,
 * intake or action logs.
 */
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
import com.example.parkdaily.ui.components.ParkDailyRadius
import com.example.parkdaily.ui.components.PatchSiteTableDialog
import com.example.parkdaily.ui.components.SectionHeader
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.tapTarget
import com.example.parkdaily.ui.meds.MedicationTimesWizardScreen
import java.text.SimpleDateFormat
import java.util.Locale
import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddBox
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.ContentLoader
import com.example.parkdaily.data.DashboardStats
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedJournalItem
import com.example.parkdaily.data.MedStatus
import com.example.parkdaily.data.MedicationInfoService
import com.example.parkdaily.data.MedicationInput
import com.example.parkdaily.data.PDMedicationCatalogEntry
import com.example.parkdaily.data.RotigotinePatchChangeItem
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.MedicationInfoButton
import com.example.parkdaily.ui.components.MedicationPhotoScanButton
import com.example.parkdaily.ui.components.MetaChip
import com.example.parkdaily.ui.components.ParkDailyPicker
import com.example.parkdaily.ui.components.ParkDailyPickerOption
import com.example.parkdaily.ui.components.ParkDailyTimeField
import com.example.parkdaily.ui.components.drugClassColor
import com.example.parkdaily.ui.components.nextSuggestedClockTime
import java.util.Date
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Entry composable of the tab. Both navigation callbacks are optional, and MyMedicationsCard
 * leaves out its scan and PZN entries for whichever callback is null. Every dialog flag below is
 * local remembered state, so the open dialogs and drafts reset when the tab leaves composition.
 */
@Composable
fun MedsTab(
    onNavigateToScan: (() -> Unit)? = null,
    onNavigateToPzn: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val vm = LocalAppViewModel.current
    val context = LocalContext.current
    val scroll = rememberScrollState()
    // The medication list is read from the store again on every recomposition instead of being
    // remembered, so the cards always show what the store returns at that moment.
    val meds = vm.store.medications()
    val intakes = vm.intakes
    // The add, edit and delete flags are kept as MutableState objects and also as delegated vars,
    // because the same objects are handed to MyMedicationsCard, which writes into them while
    // MedsTab reads them to decide which dialog to show.
    val editingState = remember { mutableStateOf<MedicationItem?>(null) }
    var editing by editingState
    val showAddState = remember { mutableStateOf(false) }
    var showAdd by showAddState
    // Set when a rotigotine patch intake is taken from the daily list below; while it is non-null,
    // PatchSiteDialog is shown for that intake.
    var patchIntake by remember { mutableStateOf<MedIntakeItem?>(null) }
    var showTravel by remember { mutableStateOf(false) }
    var showPatchLog by remember { mutableStateOf(false) }
    val pendingDeleteState = remember { mutableStateOf<MedicationItem?>(null) }
    var pendingDeleteMed by pendingDeleteState
    var showSymptomDialog by remember { mutableStateOf(false) }
    var symptomDraft by remember { mutableStateOf("") }
    // Holds a medication that was just added. While it is non-null the full-screen times wizard is
    // shown, and its result is saved back onto this same item.
    var timesWizardMed by remember { mutableStateOf<MedicationItem?>(null) }

    // Receives the speech recognizer result. orEmpty turns missing result data or a missing
    // results extra into an empty list, which ends up as blank text and is ignored by the first
    // branch below.
    val voiceIntakeLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).orEmpty()
            // All recognizer candidates are joined, so a keyword found in any alternative counts.
            // Example: candidates "Tablette genommen" and "Tabelle genommen" become "tablette
            // genommen tabelle genommen", which contains a done word.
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
            // Branches are tried in order. Blank text does nothing, OFF words win even when a done
            // word is also present, an OFF entry needs no open intake, and only after that does a
            // missing next intake stop the done check. Example: "fertig aber schlecht" logs an OFF
            // phase and marks nothing as taken.
            when {
                text.isBlank() -> Unit
                offWords.any { text.contains(it) } -> {
                    // Logs an OFF fluctuation with the fixed severity argument 3, matching the
                    // wording of the toast below.
                    vm.logFluctuation(FluctuationState.OFF, 3)
                    Toast.makeText(
                        context,
                        "OFF-Phase eingetragen (mittlerer Schweregrad). Details im Fortschritt-Tab ergänzbar.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                nextIntake == null ->
                    Toast.makeText(context, "Keine offene Einnahme", Toast.LENGTH_SHORT).show()
                doneWords.any { text.contains(it) } -> {
                    // Only the single intake returned by nextIntake is marked; any other open
                    // intakes stay open, and the second argument is passed as null.
                    vm.takeIntake(nextIntake.id, null)
                    // Falls back to a generic word when the intake has no linked medication, so
                    // the toast still reads as a sentence.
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

    // Keyed on the request flag, so the effect restarts whenever another part of the app sets it.
    // Clearing the flag after launching keeps a later restart from opening the recognizer a second
    // time; the restart caused by the reset itself finds the flag false and does nothing.
    LaunchedEffect(vm.requestVoiceIntakeLog) {
        if (vm.requestVoiceIntakeLog) {
            launchVoiceIntakeLog(voiceIntakeLauncher, context)
            vm.requestVoiceIntakeLog = false
        }
    }

    // The patch log card is shown only when at least one stored medication is a rotigotine patch.
    val hasPatch = meds.any { it.isRotigotinePatch }
    // Remembered so one SimpleDateFormat instance serves every time label of this tab; it formats
    // 24-hour clock times such as "07:45".
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.GERMANY) }
    // Changes whenever an intake is taken or a medication is added/removed, so patch sites get re-read.
    val patchDataVersion =
        remember(intakes, meds) {
            // Example: with 2 taken intakes and 3 medications the version is 5; taking one more
            // intake makes it 6, which re-runs the remembered site query in the patch card.
            intakes.count {
                it.takenAt != null
            } + meds.size
        }

    // The Box lets the undo banner be aligned to the bottom edge on top of the scrolling column
    // instead of scrolling with it.
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(listOf(AppTheme.colors.canvasTop, AppTheme.colors.canvasBottom)),
                ),
    ) {
        // One scroll state serves the whole column, and every card is separated by the same 24 dp
        // spacing.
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
                // The button only raises the flag; the AlertDialog at the end of MedsTab does the
                // actual logging.
                BigButton(
                    text = "Symptom hinzufügen",
                    onClick = { showSymptomDialog = true },
                    variant = BigButtonVariant.SECONDARY,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Patch site tracker
            if (hasPatch) {
                // The store is queried only when patchDataVersion changes, not on every
                // recomposition of this card.
                val sites = remember(patchDataVersion) { vm.store.allPatchSites() }
                ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                    SectionHeader(
                        title = "Neupro Pflaster-Verlauf",
                        subtitle = "${sites.size} aktiv",
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Rotigotin (Neupro): Klebestelle mind. 14 Tage nicht wiederholen. " +
                            "Einträge löschen sich nach 14 Tagen von selbst.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
                    )
                    Spacer(Modifier.height(12.dp))
                    // Opens PatchSiteTableDialog at the end of MedsTab, which works directly on
                    // the store.
                    BigButton(
                        text = "Pflaster-Tabelle öffnen",
                        onClick = { showPatchLog = true },
                        variant = BigButtonVariant.SECONDARY,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The first element of the list is shown as the most recent site; an empty
                    // list shows no line at all.
                    sites.firstOrNull()?.let { last ->
                        Spacer(Modifier.height(8.dp))
                        // The day number is printed against a fixed 14, the same 14-day span named
                        // in the text above.
                        Text(
                            "Zuletzt: ${last.locationName} (Tag ${last.dayNumber} von 14)",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                        )
                    }
                }
            }

            // Lists today's intakes as compact rows; TodayIntakePlanCard below shows the same
            // intakes again with status, snooze and hints.
            ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                SectionHeader(
                    title = "Diese Woche",
                    subtitle = "Heute",
                )
                Spacer(Modifier.height(8.dp))
                if (intakes.isEmpty()) {
                    Text(
                        "Keine Einnahmen geplant — VoiceOver ansagen oder Medikament hinzufügen.",
                        style = MaterialTheme.typography.bodySmall,
                        color = AppTheme.colors.mutedText,
                    )
                } else {
                    // A row whose intake has no linked medication gets an empty label, while the
                    // caption always shows the intake's original time string.
                    intakes.forEach { intake ->
                        ParkDailyListRow(
                            icon = R.drawable.tabler_circle_dashed,
                            label = intake.medication?.name ?: "",
                            caption = intake.originalTime,
                            onClick = null,
                        ) {
                            // The button is disabled as soon as takenAt is set, so one intake
                            // cannot be taken twice from this row. Here the intake is taken first
                            // and the site is asked for afterwards, so dismissing PatchSiteDialog
                            // leaves the intake taken without a stored site.
                            TextButton(
                                onClick = {
                                    vm.takeIntake(intake.id, null)
                                    // Patches need their application site recorded right after taking.
                                    if (intake.medication?.isRotigotinePatch == true) {
                                        patchIntake = intake
                                    }
                                },
                                enabled = intake.takenAt == null,
                            ) {
                                Text(
                                    if (intake.takenAt == null) {
                                        "Als genommen"
                                    } else {
                                        "abgehakt"
                                    },
                                )
                            }
                            // takenAt is passed straight to format, which a DateFormat accepts as
                            // a Number of epoch milliseconds, the same value MedIntakeRow wraps in
                            // a Date.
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

            // Intake plan with take and snooze per dose
            TodayIntakePlanCard(
                vm = vm,
                dashboard = DashboardStats(vm.store.symptoms(vm.todayKey).joinToString(", ") { it.text }),
                intakes = intakes,
                meds = meds,
                journal = vm.store.intakes(vm.todayKey),
                patchHistory = vm.store.allPatchSites(),
                onSaveMed = { _, med -> vm.saveMedication(med) },
                onPickTime = { time, set -> set(time) },
                timeFormat = timeFormat,
                dateLabel = remember { SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY) },
            )

            // The toggleable sits on the whole row with the switch role, so the text and the
            // switch form one touch target and one accessibility node that calls
            // updateOngoingReminder with the new value.
            ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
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
                    // onCheckedChange is null, so the Switch only mirrors the value and taps go to
                    // the row's toggleable.
                    Switch(
                        checked = vm.ongoingReminderEnabled,
                        onCheckedChange = null,
                    )
                }
            }

            ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                SectionHeader(
                    title = "Medikamente",
                    subtitle = "Im Tresor",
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
                    // Each medication row shows its times joined with a comma and its dose as a
                    // badge; tapping the row and tapping the pencil both open the edit dialog.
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
                            // The trash button only records the medication;
                            // DeleteMedicationConfirmDialog at the end of MedsTab asks before
                            // anything is deleted.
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
                // Passes the optional navigation callbacks through unchanged; manual add only
                // raises showAdd, which opens MedFormDialog with no medication.
                MedicationQuickAddActions(
                    onNavigateToScan = onNavigateToScan,
                    onNavigateToPzn = onNavigateToPzn,
                    onManualAdd = { showAdd = true },
                )
            }

            // Receives the state objects themselves rather than their values, so its menu and
            // buttons open the same dialogs as this tab's own list.
            MyMedicationsCard(meds, onNavigateToScan, onNavigateToPzn, showAddState, editingState, pendingDeleteState)

            // The voice and travel buttons appear only when at least one medication is stored.
            if (meds.isNotEmpty()) {
                BigButton(
                    text = "Per Sprache eintragen",
                    onClick = { launchVoiceIntakeLog(voiceIntakeLauncher, context) },
                    variant = BigButtonVariant.SECONDARY,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                BigButton(
                    text = "Reise-/Zeitzonen-Modus",
                    onClick = { showTravel = true },
                    variant = BigButtonVariant.SECONDARY,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // Undo banner after an intake was taken
        AnimatedVisibility(
            visible = vm.undoTakeId != null,
            modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
        ) {
            // The banner is visible while undoTakeId is set; the label falls back to a generic
            // word when no undo label is stored.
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
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        painter = painterResource(R.drawable.tabler_circle_check_filled),
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(20.dp),
                    )
                    // The polite live region lets screen readers announce the confirmation when
                    // the banner appears, without interrupting current speech.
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
                // The undo chip uses tapTarget with the button role; it calls undoLastTake and
                // leaves clearing the banner to the view model.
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

    // Adding saves first and then opens the times wizard with the saved item, so the wizard edits
    // a medication that already exists and its result keeps that item's id through copy.
    if (showAdd) {
        MedFormDialog(null, { showAdd = false }) { med ->
            vm.saveMedication(med)
            showAdd = false
            timesWizardMed = med
        }
    }

    // Editing reuses the same form pre-filled from the chosen medication; it closes after saving
    // and does not open the times wizard.
    editing?.let { med ->
        MedFormDialog(med, { editing = null }) { updated ->
            vm.saveMedication(updated)
            editing = null
        }
    }

    // usePlatformDefaultWidth = false together with a fillMaxSize Surface makes the wizard cover
    // the whole screen. Both the done and the cancel callback clear timesWizardMed, and cancelling
    // leaves the already saved times in place.
    timesWizardMed?.let { med ->
        Dialog(
            onDismissRequest = { timesWizardMed = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Surface(modifier = Modifier.fillMaxSize()) {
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

    // The first callback deletes by id; only the second one clears pendingDeleteMed, so closing
    // the dialog depends on that callback being called.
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

    // The table dialog gets the store itself and reads and edits the patch log there.
    if (showPatchLog) {
        PatchSiteTableDialog(vm.store) { showPatchLog = false }
    }

    // Opened for a patch intake that was already taken in the daily list; it only stores the site.
    patchIntake?.let { intake ->
        PatchSiteDialog(intake.id, intake.medicationId) { patchIntake = null }
    }

    // Saving trims the draft and stores it only when it is not blank; it then clears the draft and
    // closes. Cancel closes without clearing, so reopening the dialog shows the unsaved text
    // again.
    if (showSymptomDialog) {
        AlertDialog(
            onDismissRequest = { showSymptomDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (symptomDraft.isNotBlank()) {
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

/**
 * Shows today's intakes as MedIntakeRow items with take and snooze buttons. A take goes straight
 * to takeIntake, except for rotigotine patches, which open a site dialog that stores the site and
 * marks the intake taken in one step. Snoozes pass 10 or 15 minutes to snoozeIntake. MedsTab
 * builds the dashboard from today's symptom texts joined with ", ", for example "Zittern,
 * Freezing", and reads the journal and patch history from the store on each recomposition.
 */
@Composable
private fun TodayIntakePlanCard(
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
    // Seeded from morningSymptoms only when this card first enters composition; the remember has
    // no key, so later dashboard values do not replace it.
    var symptomText by remember { mutableStateOf(dashboard.morningSymptoms) }
    var timesWizardMed by remember { mutableStateOf<MedicationItem?>(null) }

    // This launcher handles only RESULT_OK and uses just the first recognizer candidate, unlike
    // the tab's own launcher, which joins all candidates.
    val voiceLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val spoken = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                .orEmpty()
            // Lowercasing with the German locale keeps umlauts and other letters consistent with
            // the lowercase keywords below.
            val lower = spoken.lowercase(Locale.GERMAN)
            // The tests are plain substring checks and the off test runs first, so any phrase
            // containing "off" or "aus", even inside a longer word, is logged as off. Example:
            // "Tablette eingenommen" gives "taken", while "ich bin aus" gives "off".
            val action = when {
                "off" in lower || "aus" in lower -> "off"
                "eingenommen" in lower || "erledigt" in lower || "ok" in lower -> "taken"
                else -> null
            }
            if (action == null) {
                Toast.makeText(ctx, "Nicht erkannt: \u201e$spoken\u201c", Toast.LENGTH_SHORT).show()
            } else {
                // The raw spoken text is stored with the action, and the second argument is passed
                // as null.
                vm.logMedAction(action, null, spoken)
                Toast.makeText(ctx, "Erfasst: $spoken", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The two-argument call inside resolves to the top-level launchVoiceIntakeLog, not to this
    // zero-argument local function, so it opens the recognizer with this card's own launcher.
    fun launchVoiceIntakeLog() = launchVoiceIntakeLog(voiceLauncher, ctx)

    ParkDailyCard {
        SectionHeader("Einnahmeplan heute")
        Spacer(Modifier.height(12.dp))
        if (intakes.isEmpty()) {
            Text("Keine Einnahmen f\u00fcr heute geplant.", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), style = MaterialTheme.typography.bodyMedium)
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // If the intake has no linked medication, the take lambda returns early and the
                // button does nothing.
                intakes.forEach { intake ->
                    MedIntakeRow(
                        intake,
                        timeFormat,
                        onTake = {
                            val med = intake.medication ?: return@MedIntakeRow
                            // Rotigotine patches are confirmed separately instead of being taken directly
                            if (med.isRotigotinePatch) {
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

    // A patch is taken through the site dialog, which stores the site and marks the intake taken.
    patchIntake?.let { intake ->
        val site = remember(intake.id) { mutableStateOf("") }
        // The site text lives in state keyed on the intake id, so a different patch intake starts
        // with an empty field; dismissing the dialog clears patchIntake and removes it.
        Dialog(onDismissRequest = { patchIntake = null }) {
            PatchSiteDialogSurface({ patchIntake = null }, vm, intake.id, intake.medicationId, site)
        }
    }
}

/**
 * Lists the stored medications with drug-class colour, dose, times and stock, or shows entry
 * actions when the list is empty. It never opens dialogs itself: every action either writes one of
 * the passed MutableStates or calls a navigation callback.
 */
@Composable
private fun MyMedicationsCard(
    meds: List<MedicationItem>,
    onNavigateToScan: (() -> Unit)? = null,
    onNavigateToPzn: (() -> Unit)? = null,
    // The tab owns this state and shows the add, edit and delete dialogs for it.
    showAddMed: MutableState<Boolean>,
    editingMed: MutableState<MedicationItem?>,
    pendingDeleteMed: MutableState<MedicationItem?>,
) {

    ParkDailyCard {
        // The menu's open flag is local to this card, so it does not survive the card leaving
        // composition.
        val showPlusMenu = remember { mutableStateOf(false) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                "Meine Medikamente",
                style = MaterialTheme.typography.titleMedium,
            )
            // The Box anchors the DropdownMenu to the plus button so the menu opens at the button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { showPlusMenu.value = true }) {
                    Icon(Icons.Default.Add, contentDescription = "Medikament hinzufügen")
                }
                DropdownMenu(
                    expanded = showPlusMenu.value,
                    onDismissRequest = { showPlusMenu.value = false },
                ) {
                    // editingMed is cleared before showAddMed is raised, so MedsTab does not show
                    // an edit form for a previously chosen item at the same time as the add form.
                    DropdownMenuItem(
                        text = { Text("Manuell hinzufügen") },
                        onClick = {
                            showPlusMenu.value = false
                            editingMed.value = null
                            showAddMed.value = true
                        },
                    )
                    // The scan and PZN entries exist only when the matching callback was given;
                    // manual add is always offered.
                    if (onNavigateToScan != null) {
                        DropdownMenuItem(
                            text = { Text("Medikationsplan scannen") },
                            onClick = {
                                showPlusMenu.value = false
                                onNavigateToScan()
                            },
                        )
                    }
                    if (onNavigateToPzn != null) {
                        DropdownMenuItem(
                            text = { Text("PZN scannen / nachschlagen") },
                            onClick = {
                                showPlusMenu.value = false
                                onNavigateToPzn()
                            },
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // The empty state offers the same three ways as the plus menu, as full-width buttons with
        // scanning as the primary one.
        if (meds.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Wähle ein gängiges Parkinson-Medikament aus dem Katalog, scanne deinen Medikationsplan oder trage ein eigenes ein.",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (onNavigateToScan != null) {
                    BigButton("Medikationsplan scannen", {
                        onNavigateToScan()
                    }, modifier = Modifier.fillMaxWidth(), variant = BigButtonVariant.PRIMARY)
                }
                if (onNavigateToPzn != null) {
                    BigButton("PZN scannen / nachschlagen", {
                        onNavigateToPzn()
                    }, modifier = Modifier.fillMaxWidth(), variant = BigButtonVariant.SECONDARY)
                }
                BigButton("Manuell hinzufügen", {
                    editingMed.value = null
                    showAddMed.value = true
                }, modifier = Modifier.fillMaxWidth(), variant = BigButtonVariant.SECONDARY)
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The whole row is one tap target labelled for accessibility that opens the editor
                // for that medication; the info and delete buttons at its end handle their own
                // taps.
                for (m in meds) {
                    // Rounded row with a drug-class tinted icon
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                AppTheme.colors.elevatedFill,
                                RoundedCornerShape(14.dp),
                            )
                            .tapTarget(role = Role.Button, onClickLabel = "Bearbeiten", onClick = { editingMed.value = m })
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            modifier = Modifier.weight(1f),
                        ) {
                            // The 44 dp tile uses the drug-class colour at 15% alpha as background
                            // and the same colour at full strength for the icon, so each class
                            // gets its own tint.
                            Box(
                                modifier = Modifier
                                    .size(44.dp)
                                    .clip(RoundedCornerShape(ParkDailyRadius.M))
                                    .background(
                                        drugClassColor(AppTheme.colors, m.drugClass).copy(alpha = 0.15f),
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    painterResource(R.drawable.tabler_pill_filled),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = drugClassColor(AppTheme.colors, m.drugClass),
                                )
                            }
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(
                                    m.listTitle,
                                    style = MaterialTheme.typography.labelLarge.copy(
                                        fontWeight = FontWeight.Bold,
                                    ),
                                )
                                // The detail line appears only when listDetail is non-null.
                                m.listDetail?.let { d ->
                                    Text(
                                        d,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                                    )
                                }
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    MetaChip(
                                        text = m.drugClass.label,
                                        tint = drugClassColor(AppTheme.colors, m.drugClass),
                                    )
                                    // The dose text is left out for an empty dose so the chip row
                                    // holds only the class chip.
                                    if (m.dose.isNotEmpty()) {
                                        Text(
                                            text = m.dose,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                                        )
                                    }
                                }
                                // Times are joined with a middle dot, for example ["08:00",
                                // "14:00"] becomes "08:00 · 14:00"; an empty list gives an empty
                                // line.
                                val timesText = m.times.joinToString(" · ")
                                Text(
                                    text = timesText,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                )
                                // The stock line exists only for tracked stock. Days are added
                                // only when the item is low on stock and a day estimate exists,
                                // rounded to the nearest whole day: 12 units with 4.6 days give
                                // "Vorrat: 12 · ~5 Tage". Low stock also switches the line to the
                                // accent colour in bold.
                                m.stockUnits?.let { u ->
                                    val days = m.daysOfStockRemaining
                                    val value = if (m.isLowStock && days != null) {
                                        "Vorrat: $u · ~${days.roundToInt()} Tage"
                                    } else {
                                        "Vorrat: $u"
                                    }
                                    Text(
                                        value,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (m.isLowStock) AppTheme.colors.accent else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                                        fontWeight = if (m.isLowStock) FontWeight.Bold else FontWeight.Normal,
                                    )
                                }
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Arguments are passed by position: catalog id, name and drug class,
                            // then null, the "Info" label and true.
                            MedicationInfoButton(
                                m.catalogId,
                                m.name,
                                m.drugClass,
                                null,
                                "Info",
                                true,
                            )
                            // This only records the item in pendingDeleteMed; the tab asks before
                            // deleting.
                            IconButton(onClick = { pendingDeleteMed.value = m }) {
                                Icon(Icons.Default.Delete, contentDescription = "Löschen")
                            }
                        }
                    }
                }
            }
        }

    }

}

/**
 * Asks for the patch location and saves it through savePatchSite with the intake and medication
 * ids, passing null as the last argument, then closes. It does not call takeIntake; in MedsTab the
 * intake is already taken when this dialog opens. The text is saved as typed, without trimming.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PatchSiteDialog(intakeId: String, medicationId: String, onDismiss: () -> Unit) {
    val vm = LocalAppViewModel.current
    var locationName by remember { mutableStateOf("") }

    BasicAlertDialog(onDismissRequest = onDismiss) {
        // Recomputed on every recomposition, so the save button and its label follow each
        // keystroke.
        val valid = locationName.isNotBlank()

        Card(
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(20.dp).fillMaxWidth()) {
                Text("Patch-Ort", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = locationName,
                    onValueChange = { locationName = it },
                    label = { Text("Patch-Ort (z.B. Oberarm rechts)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                // The label changes to name the missing location while saving is disabled, so the
                // reason is visible and read out.
                AppTextButton(
                    if (valid) "Speichern" else "Speichern (Ort fehlt)",
                    {
                        // The site is saved before onDismiss runs, because the caller's dismiss
                        // clears the intake this dialog refers to.
                        vm.savePatchSite(intakeId, medicationId, locationName, null)
                        onDismiss()
                    },
                    enabled = valid,
                )
                Spacer(Modifier.height(4.dp))
                AppTextButton("Abbrechen", onDismiss)
            }
        }
    }
}

// Shows one medication intake with its time, status, name, dose and the take and snooze actions.
@Composable
private fun MedIntakeRow(intake: MedIntakeItem, timeFormat: SimpleDateFormat, onTake: () -> Unit, onSnooze: (Int) -> Unit) {
    // takenAt decides whether the actions are shown, while status decides the label, colour and
    // the overdue border.
    val med = intake.medication
    val taken = intake.takenAt != null
    // Only a missed intake counts as overdue; a late one keeps the normal take label and the
    // snooze buttons.
    val overdue = intake.status == MedStatus.missed
    // Both mappings have no else branch, so a new MedStatus value stops this from compiling until
    // it is mapped here and in the colour mapping below.
    val statusLabel = when (intake.status) {
        MedStatus.pending -> "Ausstehend"
        MedStatus.onTime -> "Pünktlich"
        MedStatus.late -> "Spät"
        MedStatus.missed -> "Ausgeblieben"
    }
    val statusColor = when (intake.status) {
        MedStatus.pending -> AppTheme.colors.primary
        MedStatus.onTime -> AppTheme.colors.success
        MedStatus.late -> AppTheme.colors.accent
        MedStatus.missed -> AppTheme.colors.danger
    }
    // The patch check comes first, so a missed patch still reads "Pflaster anwenden" rather than
    // the late-intake label.
    val takeTitle =
        when {
            med?.isRotigotinePatch == true -> "Pflaster anwenden"
            overdue -> "Später eingenommen"
            else -> "Jetzt einnehmen"
        }
    // The red border is drawn only for a missed intake that is not yet taken; otherwise the border
    // has zero width and a transparent colour.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppTheme.colors.elevatedFill, RoundedCornerShape(14.dp))
            .border(
                width = if (overdue && !taken) 1.5.dp else 0.dp,
                color = if (overdue && !taken) AppTheme.colors.danger.copy(alpha = 0.35f) else Color.Transparent,
                shape = RoundedCornerShape(14.dp)
            )
            .padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // scheduledAt is wrapped in a Date so the shared 24-hour format prints the
                    // planned time, for example "08:00".
                    Text(
                        timeFormat.format(Date(intake.scheduledAt)),
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                    )
                    MetaChip(statusLabel, statusColor)
                }
                Text(med?.name ?: "Medikament", style = MaterialTheme.typography.bodyLarge)
                Text(
                    med?.dose ?: "",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.bodyMedium
                )
                // takenAt is read again with !!, right after the null check in the same condition.
                if (taken && intake.takenAt != null) Text(
                    "Eingenommen um ${
                        timeFormat.format(
                            Date(
                                intake.takenAt!!
                            )
                        )
                    }",
                    color = AppTheme.colors.success,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // Hints, the take button and the snooze buttons are shown only while the intake is open; a
        // taken intake shows just its summary.
        if (!taken) {
            // The opicapone hint about food one hour before and after appears only for open
            // intakes of that medication.
            if (med?.isOpicapone == true) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(AppTheme.colors.accent.copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
                ) {
                    Icon(
                        painter = painterResource(R.drawable.tabler_alert_triangle),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = AppTheme.colors.accent
                    )
                    Text(
                        "Ongentys: 1 Stunde vorher und nachher keine Nahrung.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Patch intakes get a hint to choose the application site, matching the site dialog
            // that onTake opens for them.
            if (med?.isRotigotinePatch == true) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AppTheme.colors.primary.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                        .padding(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Icon(
                        painter = painterResource(R.drawable.tabler_info_circle),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = AppTheme.colors.primary
                    )
                    Text(
                        "Beim Anwenden die Klebestelle wählen — nicht dieselbe Stelle innerhalb von 14 Tagen.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // onTake decides what a take means; for patches the caller opens the site dialog
            // instead of taking directly.
            BigButton(takeTitle, onTake, Modifier.fillMaxWidth(), BigButtonVariant.PRIMARY)
            // Missed intakes get no snooze. Each open intake otherwise offers 10 and 15 minutes,
            // and the weight of 1f gives both buttons half the row.
            if (!overdue) Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                listOf(10, 15).forEach { minutes ->
                    BigButton(
                        "In ${minutes} Min.",
                        { onSnooze(minutes) },
                        Modifier.weight(1f),
                        BigButtonVariant.SECONDARY
                    )
                }
            }
        }
    }
}

/**
 * Add and edit form for one medication. It loads the catalog, creates state for every field from
 * the passed medication or from defaults, hands that state to MedFormDialogContent for editing,
 * and lets the footer build the final item from the same state. A null medication means add,
 * anything else means edit.
 */
@Composable
private fun MedFormDialog(
    medication: MedicationItem?,
    onDismiss: () -> Unit,
    onSave: (MedicationItem) -> Unit,
) {
    val ctx = LocalContext.current
    // Any exception while loading the catalog gives an empty list, leaving only the manual entry
    // option. The remember has no key, so the catalog is loaded once each time the dialog enters
    // composition.
    val catalog = remember {
        try {
            ContentLoader(ctx).loadPDMedications()
        } catch (_: Exception) {
            emptyList()
        }
    }

    // When editing, the index of the entry whose id equals the medication's catalogId is used, and
    // -1 when no entry matches; adding always starts at -1, the manual option.
    val selectedCatalogIndexState = remember {
        mutableStateOf(
            if (medication != null)
                catalog.indexOfFirst { it.id == medication.catalogId }
            else -1,
        )
    }
    val selectedCatalogIndex by selectedCatalogIndexState
    val manualNameState = remember { mutableStateOf(medication?.name ?: "") }
    val manualName by manualNameState
    // The manual dose is pre-filled only for medications without a catalogId, so an edited catalog
    // medication starts with an empty manual dose field.
    val manualDoseState = remember { mutableStateOf(if (medication?.catalogId == null) medication?.dose ?: "" else "") }
    val manualDose by manualDoseState
    val manualDrugClassState = remember { mutableStateOf(medication?.drugClass ?: MedDrugClass.other) }
    val manualDrugClass by manualDrugClassState
    // The strength is looked up by strengthId only when a catalog entry was found; otherwise it
    // stays -1.
    val selectedStrengthIndexState = remember {
        mutableStateOf(
            if (medication != null && selectedCatalogIndex != -1)
                catalog[selectedCatalogIndex].strengths.indexOfFirst { it.id == medication.strengthId }
            else -1,
        )
    }
    val selectedStrengthIndex by selectedStrengthIndexState
    // Defaults for a new medication: 1.0 units per intake, a single time "08:00", stock tracking
    // off and 30 units ready for when tracking is switched on. Tracking starts on for an edited
    // item whenever it has stockUnits.
    val unitsPerIntakeState = remember { mutableStateOf(medication?.unitsPerIntake ?: 1.0) }
    val unitsPerIntake by unitsPerIntakeState
    val intakeTimesState = remember { mutableStateOf<List<String>>(medication?.times ?: listOf("08:00")) }
    val intakeTimes by intakeTimesState
    val stockTrackedState = remember { mutableStateOf(medication?.stockUnits != null) }
    val stockTracked by stockTrackedState
    val stockUnitsState = remember { mutableStateOf(medication?.stockUnits ?: 30) }
    val stockUnits by stockUnitsState

    val drugClasses = MedDrugClass.values()
    // getOrNull keeps an index outside the catalog from throwing; such an index simply shows no
    // entry.
    val selectedEntry = if (selectedCatalogIndex >= 0) catalog.getOrNull(selectedCatalogIndex) else null
    val usageTips = selectedEntry?.usageTips ?: emptyList()

    // Picker options
    val catalogPickerOptions = remember(catalog) {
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
    // Rebuilt only when the selected entry changes; with no entry the strength list is empty.
    val strengthPickerOptions = remember(selectedEntry) {
        selectedEntry?.strengths?.mapIndexed { index, strength ->
            ParkDailyPickerOption(index, strength.label, strength.notes)
        } ?: emptyList()
    }

    // Saving is blocked only for the manual option with a blank name or for an empty time list. A
    // catalog entry without a chosen strength can still be saved.
    val canSave = !(
        (selectedCatalogIndex == -1 && manualName.isBlank()) ||
            intakeTimes.isEmpty()
        )

    // The title reflects add versus edit, decided only by whether a medication was passed.
    val dialogTitle = if (medication == null) "Medikament hinzufügen" else "Medikament bearbeiten"

    ParkDailyDialogWrapper(
        dialogTitle,
        onDismiss,
        {
            // Save resolves the entry and the strength, with getOrNull turning a strength index of
            // -1 into no strength. The base is the edited item or a new one with a random UUID,
            // and copy keeps its id. Strength-derived fields fall back to the base values when no
            // strength is chosen, isLevodopa follows the resolved class, and stockUnits becomes
            // null when tracking is off.
            MedFormDialogFooter(
                onDismiss = onDismiss,
                onSave = {
                    val entry = if (selectedCatalogIndex >= 0) catalog[selectedCatalogIndex] else null
                    val strength = entry?.strengths?.getOrNull(selectedStrengthIndex)
                    val resolvedName = entry?.displayName ?: manualName
                    val resolvedClass = entry?.drugClass ?: manualDrugClass
                    val resolvedDose = when {
                        // The 1.01 limit only lets strengths with more than one unit get the unit
                        // note. Example: a strength with units 2 becomes "<mg> mg (= <units
                        // label>)", units 1 becomes "<mg> mg", and without a strength a blank
                        // manual dose becomes null, which orEmpty turns into an empty dose.
                        strength != null && strength.units > 1.01 ->
                            "${strength.mgFormatted} mg (= ${pdDoseUnitsLabel(strength.units)})"
                        strength != null ->
                            "${strength.mgFormatted} mg"
                        else -> manualDose.takeIf { it.isNotBlank() }
                    }
                    val base = medication ?: MedicationItem(
                        id = UUID.randomUUID().toString(),
                        name = resolvedName,
                        dose = "",
                        times = intakeTimes,
                        isLevodopa = false,
                        drugClass = resolvedClass,
                    )
                    onSave(
                        base.copy(
                            name = resolvedName,
                            drugClass = resolvedClass,
                            isLevodopa = resolvedClass == MedDrugClass.levodopa,
                            dose = resolvedDose.orEmpty(),
                            strengthId = strength?.id ?: base.strengthId,
                            strengthLabel = strength?.label ?: base.strengthLabel,
                            activeMgPerUnit = strength?.activeMg ?: base.activeMgPerUnit,
                            leddFactor = strength?.leddFactor ?: base.leddFactor,
                            levodopaBoostFactor = strength?.levodopaBoostFactor ?: base.levodopaBoostFactor,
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
        // The content composable gets the state objects and writes into them directly; the footer
        // then reads the same state when saving.
        MedFormDialogContent(
            catalogOptions = catalogPickerOptions,
            catalog = catalog,
            classOptions = classPickerOptions,
            strengthOptions = strengthPickerOptions,
            usageTips = usageTips,
            selectedEntry = selectedEntry,
            selectedCatalogIndexState = selectedCatalogIndexState,
            selectedStrengthIndexState = selectedStrengthIndexState,
            manualNameState = manualNameState,
            manualClassState = manualDrugClassState,
            manualDoseState = manualDoseState,
            unitsPerIntakeState = unitsPerIntakeState,
            stockTrackedState = stockTrackedState,
            stockUnitsState = stockUnitsState,
            intakeTimesState = intakeTimesState,
        )
    }
}

/**
 * Forwards the chosen minutes unchanged to the snooze callback.
 */
private fun medIntakeRowSnooze(
    onSnooze: (MedSnoozeMinutes: Int) -> Unit,
    minutes: Int,
) {
    onSnooze(minutes)
}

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
    // A catalog selection overrides the manual name; catalog[...] is indexed directly, so any
    // index other than -1 must point into the catalog.
    val finalName = if (selectedCatalogIndex.value != -1)
        catalog[selectedCatalogIndex.value].displayName else manualName.value
    // Bei manueller Klasse "other" wird die Klasse aus dem Namen abgeleitet, falls möglich.
    val finalClass = if (selectedCatalogIndex.value != -1) catalog[selectedCatalogIndex.value].drugClass
        else if (manualClass.value == MedDrugClass.other)
            // If the name gives no class, the manual class, here other, is kept.
            MedicationInfoService.inferDrugClass(manualName.value) ?: manualClass.value
        else manualClass.value
    val isLevodopa = finalClass == MedDrugClass.levodopa
    // Both indexes are used directly, so a selected entry with a strength index other than -1 must
    // have that strength or this throws.
    val selectedStrength = if (selectedCatalogIndex.value != -1 && selectedStrengthIndex.value != -1)
        catalog[selectedCatalogIndex.value].strengths[selectedStrengthIndex.value] else null
    // The dose falls back in order: strength label, trimmed manual dose, then the units count.
    // Example: no strength, a blank dose and 1.5 units give "1.5x".
    val finalDose = selectedStrength?.label
        ?: manualDose.value.takeIf { it.isNotBlank() }?.trim()
        ?: "${unitsPerIntake.value}x"
    // A fresh item is built here: only the id comes from the passed medication, and every other
    // field is taken from the form, with catalog and strength fields null for manual entries.
    val item = MedicationItem(
        id = medication?.id ?: UUID.randomUUID().toString(),
        name = finalName,
        dose = finalDose,
        times = intakeTimes.value,
        isLevodopa = isLevodopa,
        catalogId = if (selectedCatalogIndex.value != -1) catalog[selectedCatalogIndex.value].id else null,
        strengthId = selectedStrength?.id,
        drugClass = finalClass,
        strengthLabel = selectedStrength?.label,
        activeMgPerUnit = selectedStrength?.activeMg,
        leddFactor = selectedStrength?.leddFactor,
        levodopaBoostFactor = selectedStrength?.levodopaBoostFactor,
        unitsPerIntake = unitsPerIntake.value,
        stockUnits = if (stockTracked.value) stockUnits.value else null
    )
    // The caller's onSave receives the finished item and decides how it is stored and when the
    // dialog closes.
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
    // The two equal-weight buttons split the bar; save is disabled while canSave is false and
    // otherwise hands all form states to saveMed.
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

// Callbacks used by the medication form to pick a catalog entry and to edit or remove
// intake times, plus the unit stepper button.

/** Selects a catalog entry; -1 clears the selection, otherwise name and class are taken from the entry. */
private fun onCatalogPicked(
    catalog: List<PDMedicationCatalogEntry>,
    selectedCatalogIndex: MutableState<Int>,
    selectedStrengthIndex: MutableState<Int>,
    manualName: MutableState<String>,
    manualClass: MutableState<MedDrugClass>,
    idx: Int,
) {
    // The index is written first in both cases, so the picker shows the new choice even when
    // returning to manual entry.
    selectedCatalogIndex.value = idx
    if (idx == -1) {
        selectedStrengthIndex.value = -1
        // Choosing -1 leaves manualName and manualClass as they were, so after picking an entry
        // and then the manual option the fields still hold that entry's name and class.
        return
    }
    // A new entry starts at its first strength, and catalog[idx] requires idx to be inside the
    // catalog.
    selectedStrengthIndex.value = 0
    val ent = catalog[idx]
    manualName.value = ent.displayName
    manualClass.value = ent.drugClass
}

/** Replaces the intake time at [index]. */
private fun onIntakeTimeChanged(
    index: Int,
    intakeTimes: MutableState<List<String>>,
    newTime: String,
) {
    // A new list is assigned so the state's value changes and readers recompose; an index outside
    // the list makes set throw.
    intakeTimes.value = intakeTimes.value.toMutableList().also { it[index] = newTime }
}

/** Removes the intake time at [index]. */
private fun onIntakeTimeRemoved(
    index: Int,
    intakeTimes: MutableState<List<String>>,
) {
    // Like the change helper, it assigns a copy; removing the last time leaves an empty list,
    // which makes canSave false in the form.
    intakeTimes.value = intakeTimes.value.toMutableList().also { it.removeAt(index) }
}

@Composable
fun UnitStepperButton(
    label: String,
    contentDescription: String,
    onClick: () -> Unit,
) {
    // A 48 dp square with rounded corners, a hairline border and a large label; the content
    // description is used as the click label for accessibility.
    val colors = AppTheme.colors
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(colors.elevatedFill)
            .border(BorderStroke(1.dp, colors.hairline), RoundedCornerShape(14.dp))
            .tapTarget(onClick = onClick, onClickLabel = contentDescription, role = Role.Button),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = colors.primary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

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
    // The text state is owned by the caller, keyed on the intake id there, so it survives
    // recompositions of this surface.
    var locationName by locationNameState

    // The surface colour is fixed to white instead of taken from the theme.
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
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

            // Only whitespace counts as empty, so a location of spaces keeps the save button
            // disabled.
            val isSaveEnabled = locationName.trim().isNotEmpty()

            // Save stores the trimmed site directly in the store, then marks the intake taken, and
            // only then closes. This path goes through store.addPatchSite, while PatchSiteDialog
            // uses savePatchSite.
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
            AppTextButton("Abbrechen", onDismiss, modifier = Modifier.align(Alignment.End))
        }
    }
}

// Scrolling content of the medication form dialog: catalog picker, manual
// fields, usage hints, stock tracking and intake-time list. The state is
// owned by the dialog and passed in.
@Composable
@Suppress("ASSIGNED_VALUE_IS_NEVER_READ")
private fun MedFormDialogContent(
    catalogOptions: List<ParkDailyPickerOption<Int>>,
    catalog: List<PDMedicationCatalogEntry>,
    classOptions: List<ParkDailyPickerOption<MedDrugClass>>,
    strengthOptions: List<ParkDailyPickerOption<Int>>,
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
    // The delegated vars write straight through to the dialog's states, so every edit here is
    // visible to the footer's save without a callback.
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
            selectedValue = selectedCatalogIndex,
            options = catalogOptions,
            onSelect = { i ->
                onCatalogPicked(catalog, selectedCatalogIndexState, selectedStrengthIndexState, manualNameState, manualClassState, i)
            },
            placeholder = "Aus Datenbank wählen",
            sheetTitle = "Medikament wählen",
        )

        // -1 means no catalog entry is chosen, so the manual fields are shown. Picking an entry
        // sets its index, starts at its first strength and copies the entry's name and class into
        // the manual fields.
        if (selectedCatalogIndex == -1) {
            // Photo scan (OCR suggestion for name and dose)
            MedicationPhotoScanButton(
                onRecognized = { s ->
                    s.name?.let { manualName = it }
                    s.dose?.let { manualDose = it }
                },
            )
            // The photo scan above overwrites only the name and dose it actually recognised and
            // leaves the class picker unchanged.
            Text(
                "Vorschlag aus dem Foto — bitte prüfen, bevor du speicherst.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            )

            // Manual-entry fallback
            OutlinedTextField(value = manualName, onValueChange = { manualName = it },
                label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
            // The manual dose is used only when no strength is chosen; saving keeps it as typed
            // unless it is blank.
            OutlinedTextField(value = manualDose, onValueChange = { manualDose = it },
                label = { Text("Stärke (z.B. 100mg)") }, modifier = Modifier.fillMaxWidth())
            // The class chosen here applies only to manual entries, since a catalog entry brings
            // its own class.
            ParkDailyPicker(
                label = "Wirkstoffklasse",
                selectedValue = manualClass,
                options = classOptions,
                onSelect = { manualClass = it },
                sheetTitle = "Wirkstoffklasse",
            )
        } else {
            // Strength picker
            // A negative strength index is passed as null, so the picker shows its placeholder.
            // This happens right after a new catalog entry is chosen.
            ParkDailyPicker(
                label = "Wirkstärke",
                selectedValue = if (selectedStrengthIndex >= 0) selectedStrengthIndex else null,
                options = strengthOptions,
                onSelect = { selectedStrengthIndex = it },
                placeholder = "Stärke wählen",
                sheetTitle = "Wirkstärke",
            )
            // Usage tips of the selected entry appear as a bulleted box only when the entry has
            // any.
            if (usageTips.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AppTheme.colors.primary.copy(alpha = 0.08f), RoundedCornerShape(ParkDailyRadius.M))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("Hinweise", style = MaterialTheme.typography.labelLarge, color = AppTheme.colors.primary)
                    usageTips.forEach { tip ->
                        Text("• $tip", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // The extra food note is tied to the catalog id "opicapon", so it appears only for
            // that entry.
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
            // Units move in 0.25 steps between 0.25 and 10.0: minus works only above 0.25 and plus
            // only below 10.0. Example: 1.0 goes 0.75, 0.5, 0.25 and then stops. Quarter steps are
            // exact binary fractions, so the shown value stays "0.75" rather than drifting.
            Text("Einheiten je Einnahme: $units", style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                UnitStepperButton(
                    label = "−",
                    contentDescription = "Einheit verringern",
                    onClick = { if (units > 0.25) units -= 0.25 },
                )
                UnitStepperButton(
                    label = "+",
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
            Column(modifier = Modifier.weight(1f)) {
                Text("Vorrat verfolgen", style = MaterialTheme.typography.bodyLarge)
                Text("Warnt dich, bevor die Tabletten ausgehen.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
            }
            Spacer(Modifier.width(12.dp))
            Switch(checked = stockTracked, onCheckedChange = null)
        }
        // Stock moves in steps of 10: minus works only at 10 or more, plus only below 990.
        // Example: 30 goes 20, 10, 0 and stops; a loaded 25 goes 15, 5 and stops at 5 because 5 is
        // below 10.
        if (stockTracked) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Vorrat: $stockUnits Einheiten", style = MaterialTheme.typography.bodyLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    UnitStepperButton(
                        label = "−",
                        contentDescription = "Vorrat verringern",
                        onClick = { if (stockUnits >= 10) stockUnits -= 10 },
                    )
                    UnitStepperButton(
                        label = "+",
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
                // One time gets a hint to tap it; more times show only the count.
                Text(
                    text = if (intakeTimes.size == 1) "Eine Zeit — tippe zum Ändern" else "${intakeTimes.size} Zeiten",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                )
            }
            // The suggested next time is appended at the end; the list is not sorted here.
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
            // Each field replaces its own index in a copied list; the index also numbers the
            // field's label from 1.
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
                    // The remove button shows only while more than one time exists, so the list
                    // cannot be emptied here and canSave keeps its time condition met.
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
            // Does the same as the icon button in the header row: it appends the next suggested
            // time.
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
