package com.example.parkdaily.ui.main

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.data.AppTab
import com.example.parkdaily.data.BlockID
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.ExerciseBlock
import com.example.parkdaily.data.HealthConnectService
import com.example.parkdaily.data.HomeFocusKind
import com.example.parkdaily.data.HomeFocusLogic
import com.example.parkdaily.data.KiEvaluatorService
import com.example.parkdaily.data.MedStatus
import com.example.parkdaily.data.MotivationService
import com.example.parkdaily.data.ScoringService
import com.example.parkdaily.data.StepSensorService
import com.example.parkdaily.data.StepSourceLogic
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.HealthConnectCard
import com.example.parkdaily.ui.components.HomeMovementCard
import com.example.parkdaily.ui.components.HomeProfileCard
import com.example.parkdaily.ui.components.HomeQuickLinks
import com.example.parkdaily.ui.components.HomeRhythmCard
import com.example.parkdaily.ui.components.KiTagesEinschaetzungCard
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.SectionHeader
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun HomeTab(
    onOpenProfile: () -> Unit,
    onOpenSOS: () -> Unit,
    onStartExercise: (ExerciseBlock, Boolean) -> Unit,
) {
    val vm = LocalAppViewModel.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val today = vm.todayKey
    val profile = remember { vm.profile }
    val log = vm.dailyLog
    val plan = vm.todayPlan

    // The step sensor counts while Home is shown.
    val stepService = remember { StepSensorService.getInstance(ctx) }
    DisposableEffect(stepService) {
        stepService.startTracking()
        onDispose { stepService.stopTracking() }
    }
    var healthSteps by remember { mutableStateOf<Long?>(null) }
    var offerHealthConnect by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        offerHealthConnect = HealthConnectService.isAvailable(ctx) && !HealthConnectService.hasPermissions(ctx)
        healthSteps = HealthConnectService.readTodaySteps(ctx)
    }
    var manualSaves by remember { mutableIntStateOf(0) }
    val sensorSteps = stepService.sensorSteps
    val storedSteps = remember(sensorSteps, manualSaves) { vm.store.steps(today) }
    val stepValue = StepSourceLogic.resolveStepValue(healthSteps?.toDouble(), sensorSteps?.toDouble(), (storedSteps ?: 0L).toDouble())
    val stepGoal = remember { vm.store.getStepGoal() }

    val next = vm.nextIntake
    val openIntakes = vm.intakes.count { it.takenAt == null && (it.status == MedStatus.pending || it.status == MedStatus.missed) }
    val blocks = plan?.blocks.orEmpty()
    val blocksDone = blocks.count { it.blockId.name in log.completedBlocks }
    val focus = HomeFocusLogic.focusKind(
        hasOpenMedication = next != null && HomeFocusLogic.isIntakeOverdue(next.status == MedStatus.missed, next.scheduledAt),
        checkInDone = log.checkinDone,
        hasOpenExercise = blocksDone < blocks.size,
    )
    val avatar = remember { vm.store.profileImageFile()?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() } }
    val streak = remember(vm.score) { ScoringService.streak(vm.store) }
    val appointment = remember { vm.store.appointments().filter { it.date >= System.currentTimeMillis() }.minByOrNull { it.date } }
    val openQuestions = remember { vm.store.doctorQuestions().count { !it.isAnswered } }
    var showCheckin by remember { mutableStateOf(false) }
    var showSteps by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(AppTheme.colors.canvasTop, AppTheme.colors.canvasBottom)))) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(HomeFocusLogic.greeting(profile.patientFirstName), Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
                BigButton(text = "SOS", onClick = onOpenSOS, variant = BigButtonVariant.DANGER, compact = true)
            }

            ParkDailyCard(Modifier.fillMaxWidth(), emphasized = true) {
                Text("DEIN FOKUS", style = MaterialTheme.typography.labelSmall, color = AppTheme.colors.primary)
                val openBlock = blocks.firstOrNull { it.blockId.name !in log.completedBlocks }
                val (title, detail) = when (focus) {
                    HomeFocusKind.MEDICATION -> "Medikament fällig" to
                        "${next?.medication?.name.orEmpty()} ${next?.medication?.dose.orEmpty()} · ${next?.originalTime} (${next?.let { HomeFocusLogic.relativeIntakeTiming(it.scheduledAt) }})"
                    HomeFocusKind.CHECK_IN -> "Tages-Check-in" to "Wie geht es dir heute? Ein kurzer Check-in zeigt deinen Tag."
                    HomeFocusKind.EXERCISE -> "Übung für heute" to "${openBlock?.label} · ${openBlock?.durationMin} Min."
                    HomeFocusKind.ALL_CLEAR -> "Alles erledigt" to MotivationService.daily()
                }
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(detail, style = MaterialTheme.typography.bodyMedium)
                if (next != null && focus != HomeFocusKind.MEDICATION) {
                    Text(
                        "Nächste Einnahme: ${next.medication?.name.orEmpty()} um ${next.originalTime} (${HomeFocusLogic.relativeIntakeTiming(next.scheduledAt)})",
                        style = MaterialTheme.typography.bodySmall, color = AppTheme.colors.mutedText,
                    )
                }
                val progress = HomeFocusLogic.dayProgressPercent(log.checkinDone, blocksDone, blocks.size, stepValue.count, stepGoal)
                Text("Tagesfortschritt $progress %", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
                LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
                when (focus) {
                    HomeFocusKind.MEDICATION -> AppTextButton(text = "Zu den Medikamenten", onClick = { vm.selectedTab = AppTab.MEDS })
                    HomeFocusKind.CHECK_IN -> AppTextButton(text = "Check-in starten", onClick = { showCheckin = true })
                    HomeFocusKind.EXERCISE -> openBlock?.let { b -> AppTextButton(text = "Übung starten", onClick = { onStartExercise(b, b.blockId == BlockID.balance) }) }
                    HomeFocusKind.ALL_CLEAR -> Unit
                }
            }

            HomeProfileCard(profile.patientFirstName, avatar, vm.score.total, streak, onClick = onOpenProfile)

            HomeMovementCard(
                steps = stepValue.count,
                goal = stepGoal,
                source = stepValue.source,
                offerHealthConnect = offerHealthConnect,
                // Typed steps count only while neither Health Connect nor the sensor delivers.
                onTap = { if (stepValue.source == StepSourceLogic.Source.MANUAL) showSteps = true },
            )
            if (showSteps) {
                var text by remember { mutableStateOf(storedSteps?.toString().orEmpty()) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        text, { v -> text = v.filter { it.isDigit() }.take(6) }, Modifier.weight(1f), label = { Text("Schritte heute") },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    AppTextButton(text = "Speichern", onClick = {
                        val n = text.toLongOrNull() ?: 0L
                        scope.launch(Dispatchers.IO) { vm.store.setSteps(today, n); manualSaves++ }
                        showSteps = false
                    })
                }
            }
            HealthConnectCard(vm.store) { healthSteps = it; offerHealthConnect = false }

            HomeRhythmCard(
                openMedicationCount = openIntakes,
                hasMedications = vm.intakes.isNotEmpty(),
                appointment = appointment,
                openQuestionCount = openQuestions,
                onMedicationsTap = { vm.selectedTab = AppTab.MEDS },
                onAppointmentTap = { vm.pendingOpenNotes = true },
            )
            HomeQuickLinks(
                onProgress = { vm.pendingOpenProgress = true },
                onExercises = { vm.selectedTab = AppTab.EXERCISES },
                onLearn = { vm.selectedTab = AppTab.LEARN },
            )

            if (blocks.isNotEmpty()) {
                ParkDailyCard(Modifier.fillMaxWidth()) {
                    SectionHeader(title = "Heute üben", subtitle = plan?.theme)
                    blocks.forEach { b ->
                        val done = b.blockId.name in log.completedBlocks
                        Row(
                            Modifier.fillMaxWidth().clickable { onStartExercise(b, b.blockId == BlockID.balance) }.padding(vertical = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(b.label, fontWeight = FontWeight.SemiBold)
                            Text(if (done) "✓ erledigt" else "${b.durationMin} Min. ›", color = if (done) AppTheme.colors.success else AppTheme.colors.primary)
                        }
                    }
                }
            }

            vm.dailyTips.firstOrNull { it.weekday == DailyPlanService.mondayBasedIndex() }?.let { tip ->
                ParkDailyCard(Modifier.fillMaxWidth()) {
                    Text("TIPP DES TAGES", style = MaterialTheme.typography.labelSmall, color = AppTheme.colors.primary)
                    Text(tip.title, style = MaterialTheme.typography.titleMedium)
                    Text(tip.body, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Early onset (diagnosis before 50) gets one of its own tips a day.
            if (profile.isEarlyOnset && vm.eopdTips.isNotEmpty()) {
                val tip = vm.eopdTips[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % vm.eopdTips.size]
                ParkDailyCard(Modifier.fillMaxWidth()) {
                    Text("FRÜHER BEGINN", style = MaterialTheme.typography.labelSmall, color = AppTheme.colors.primary)
                    Text(tip.title, style = MaterialTheme.typography.titleMedium)
                    Text(tip.body, style = MaterialTheme.typography.bodyMedium)
                }
            }

            KiTagesEinschaetzungCard(KiEvaluatorService.evaluate(log, vm.intakes))
        }
    }

    if (showCheckin) CheckinDialog(trackSleep = profile.trackNonMotor, onDismiss = { showCheckin = false }) { mood, rigor, tremor, freezing, sleep ->
        vm.saveCheckin(mood, rigor, tremor, freezing, sleep)
        showCheckin = false
    }
}

/** Mood and sleep: 1 = schlecht … 5 = gut; symptoms: 1 = kaum … 5 = stark. */
@Composable
private fun CheckinDialog(trackSleep: Boolean, onDismiss: () -> Unit, onSave: (Int, Int, Int, Int, Int?) -> Unit) {
    val values = remember { mutableStateOf(mapOf("Stimmung" to 3, "Steifheit" to 3, "Zittern" to 3, "Freezing" to 3, "Schlaf" to 3)) }
    val rows = listOf("Stimmung", "Steifheit", "Zittern", "Freezing") + if (trackSleep) listOf("Schlaf") else emptyList()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Tages-Check-in") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Stimmung und Schlaf: 1 = schlecht, 5 = gut. Beschwerden: 1 = kaum, 5 = stark.", style = MaterialTheme.typography.bodySmall)
                rows.forEach { row ->
                    Text(row, style = MaterialTheme.typography.labelLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        (1..5).forEach { v ->
                            FilterChip(values.value[row] == v, { values.value = values.value + (row to v) }, label = { Text("$v") })
                        }
                    }
                }
            }
        },
        confirmButton = {
            val v = values.value
            AppTextButton(text = "Speichern", onClick = {
                onSave(v.getValue("Stimmung"), v.getValue("Steifheit"), v.getValue("Zittern"), v.getValue("Freezing"), if (trackSleep) v.getValue("Schlaf") else null)
            })
        },
        dismissButton = { AppTextButton(text = "Abbrechen", onClick = onDismiss) },
    )
}
