/*
 * Runs the first-start wizard, one page per OnboardingStep entry in enum order, with a step
 * counter, a progress bar and a back/next row. Most answers live in rememberSaveable state seeded
 * from the saved profile and are written together by finish on the last page. Medications are the
 * exception: each is saved to the view model as soon as it is added. Health Connect permission
 * state is checked once on entry and again whenever its permission screen returns. The step-sensor
 * permission is only requested, and its result is read from the system on the activity page.
 */
package com.example.parkdaily.ui.onboarding

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.health.connect.client.PermissionController
import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.data.HealthConnectService
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationInfoService
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.MedicationWizardLogic
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.ParkDailyCard
import kotlinx.coroutines.launch

/** First start: walks the OnboardingStep pages, then saves the profile as completed. */
@Composable
fun OnboardingScreen(onFinished: () -> Unit) {
    val vm = LocalAppViewModel.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This snapshot is what finish copies onto. Profile fields this wizard does not edit keep the
    // values they had when the screen first composed.
    val saved = remember { vm.profile }
    var step by rememberSaveable { mutableStateOf(OnboardingStep.TODAY) }
    var name by rememberSaveable { mutableStateOf(saved.patientFirstName.orEmpty()) }
    var medName by rememberSaveable { mutableStateOf("") }
    var medDose by rememberSaveable { mutableStateOf("") }
    var medTime by rememberSaveable { mutableStateOf("08:00") }
    // These are only display lines for the medications already saved. Unlike the saveable fields,
    // they are lost if the activity is recreated, although the medications themselves stay saved.
    val addedMeds = remember { mutableStateListOf<String>() }
    // Passed as MutableState objects rather than delegated vars, so checkHealthPermissions can set
    // them directly.
    val requestingHealth = remember { mutableStateOf(false) }
    val healthGranted = remember { mutableStateOf(false) }
    var stepGoal by rememberSaveable { mutableStateOf(vm.store.getStepGoal()) }
    var seated by rememberSaveable { mutableStateOf(saved.preferSeatedExercises) }
    var diagnosisAge by rememberSaveable { mutableStateOf(saved.diagnosisAge?.toString().orEmpty()) }
    var stage by rememberSaveable { mutableStateOf(saved.hoehnYahrStage) }
    var trackNonMotor by rememberSaveable { mutableStateOf(saved.trackNonMotor) }
    var caregiverName by rememberSaveable { mutableStateOf(saved.caregiverName.orEmpty()) }
    var caregiverPhone by rememberSaveable { mutableStateOf(saved.caregiverPhone.orEmpty()) }

    // The contract's own result is not used. The permission state is re-read through
    // checkHealthPermissions with the same state holders.
    val healthLauncher = rememberLauncherForActivityResult(PermissionController.createRequestPermissionResultContract()) {
        scope.launch { checkHealthPermissions(ctx, requestingHealth, healthGranted) }
    }
    // The result is not kept. The activity page asks the system for the permission each time it
    // composes.
    val sensorLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on Unit, so this runs once each time the screen enters composition.
    LaunchedEffect(Unit) { checkHealthPermissions(ctx, requestingHealth, healthGranted) }

    // Writes every answer in one saveProfile call and marks the profile completed. A diagnosis age
    // that is empty or not a number is stored as null. The step goal goes to the store separately,
    // and only then is onFinished called.
    fun finish() {
        // A blank name is stored as none: the greeting and the profile card then go without it.
        vm.saveProfile(saved.copy(
            patientFirstName = name.trim().ifEmpty { null },
            diagnosisAge = diagnosisAge.trim().toIntOrNull(),
            hoehnYahrStage = stage,
            preferSeatedExercises = seated,
            trackNonMotor = trackNonMotor,
            caregiverName = caregiverName.trim().ifEmpty { null },
            caregiverPhone = caregiverPhone.trim().ifEmpty { null },
            completedProfile = true,
        ))
        // The step goal is kept in the store rather than in the profile.
        vm.store.setStepGoal(stepGoal)
        onFinished()
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(AppTheme.colors.canvasTop, AppTheme.colors.canvasBottom)))
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The count and the page order both come from the enum's entries, so the counter, the
        // progress bar and the back/next navigation all follow its declaration order.
        val count = OnboardingStep.entries.size
        Text("Schritt ${step.ordinal + 1} von $count", style = MaterialTheme.typography.labelSmall, color = AppTheme.colors.primary)
        // Progress is (ordinal + 1) / count, so the first page already shows a partial bar. For
        // example, the third of six steps gives 3/6 = 0.5.
        LinearProgressIndicator(progress = { (step.ordinal + 1f) / count }, modifier = Modifier.fillMaxWidth())
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (step) {
                OnboardingStep.TODAY -> Page("Willkommen!", "Dein Tag mit Parkinson: Medikamente, Bewegung und Wohlbefinden an einem Ort.") {
                    // Free text. finish trims it and stores blank as none.
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Wie dürfen wir dich nennen? (Vorname)") }, singleLine = true)
                }
                OnboardingStep.MEDICATIONS -> Page("Deine Medikamente", "Optional: Du kannst sie auch später im Meds-Tab eintragen.") {
                    OutlinedTextField(medName, { medName = it }, Modifier.fillMaxWidth(), label = { Text("Medikament") }, singleLine = true)
                    OutlinedTextField(medDose, { medDose = it }, Modifier.fillMaxWidth(), label = { Text("Dosis") }, singleLine = true)
                    OutlinedTextField(medTime, { medTime = it }, Modifier.fillMaxWidth(), label = { Text("Uhrzeit (HH:mm)") }, singleLine = true)
                    // inferDrugClass may return null, which is stored as other. isLevodopa is true
                    // only for the levodopa class. The medication is saved immediately. Name and
                    // dose are cleared, but the time is kept so the next entry starts with the
                    // same time.
                    BigButton(
                        text = "Medikament hinzufügen",
                        onClick = {
                            val cls = MedicationInfoService.inferDrugClass(medName)
                            vm.saveMedication(MedicationItem(
                                name = medName.trim(), dose = medDose.trim(), times = listOf(medTime.trim()),
                                isLevodopa = cls == MedDrugClass.levodopa, drugClass = cls ?: MedDrugClass.other,
                            ))
                            addedMeds += "${medName.trim()} ${medDose.trim()} · ${medTime.trim()}"
                            medName = ""; medDose = ""
                        },
                        variant = BigButtonVariant.SECONDARY,
                        enabled = medName.isNotBlank() && MedicationWizardLogic.isValidTime(medTime),
                    )
                    addedMeds.forEach { Text("✓ $it") }
                }
                OnboardingStep.HEALTH -> Page("Health Connect", "Schritte, Schlaf und Puls aus Health Connect übernehmen. Die Daten bleiben auf deinem Gerät.") {
                    // Granted access is checked first, so availability is only asked about while
                    // access has not been granted.
                    when {
                        healthGranted.value -> Text("Health Connect ist verbunden.", color = AppTheme.colors.success)
                        !HealthConnectService.isAvailable(ctx) ->
                            Text("Health Connect ist auf diesem Gerät nicht verfügbar. Schritte zählt dann der Schrittzähler, oder du trägst sie selbst ein.")
                        else -> BigButton(
                            text = "Mit Health Connect verbinden",
                            onClick = {
                                requestingHealth.value = true
                                healthLauncher.launch(HealthConnectService.permissions)
                            },
                            enabled = !requestingHealth.value,
                        )
                    }
                }
                OnboardingStep.ACTIVITY -> Page("Bewegung", "Wähle dein tägliches Schrittziel.") {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // These are the only chips. A stored goal not in this list leaves every
                        // chip unselected but is kept and saved unchanged.
                        listOf(3000, 4000, 6000, 8000, 10000).forEach { goal ->
                            FilterChip(stepGoal == goal, { stepGoal = goal }, label = { Text("$goal") })
                        }
                    }
                    // From Android 10 the step sensor counts only with this permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED
                    ) {
                        AppTextButton(text = "Schrittzähler erlauben", onClick = { sensorLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION) })
                    }
                    // While seated is null, the switch shows a default derived from the stage. For
                    // example, stage 3 or higher shows it on, and stage 2 or no stage shows it
                    // off. That default is not stored: seated stays null, and is saved as null,
                    // unless the switch is toggled.
                    SwitchRow("Übungen im Sitzen bevorzugen", seated ?: ((stage ?: 0) >= 3)) { seated = it }
                }
                OnboardingStep.PERSONALIZE -> Page("Persönliches", "Alle Angaben sind freiwillig und helfen, Übungen und Hinweise anzupassen.") {
                    // Keeps only digits and at most three of them. For example, typing "6a5"
                    // leaves "65", which finish then parses as an integer.
                    OutlinedTextField(
                        diagnosisAge, { v -> diagnosisAge = v.filter { it.isDigit() }.take(3) }, Modifier.fillMaxWidth(),
                        label = { Text("Alter bei Diagnose") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    Text("Hoehn-Yahr-Stadium", style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        (1..5).forEach { s -> FilterChip(stage == s, { stage = if (stage == s) null else s }, label = { Text("$s") }) }
                    }
                    SwitchRow("Nicht-motorische Symptome erfassen", trackNonMotor) { trackNonMotor = it }
                    OutlinedTextField(caregiverName, { caregiverName = it }, Modifier.fillMaxWidth(), label = { Text("Notfallkontakt: Name") }, singleLine = true)
                    OutlinedTextField(
                        caregiverPhone, { caregiverPhone = it }, Modifier.fillMaxWidth(), label = { Text("Notfallkontakt: Telefon") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                }
                OnboardingStep.FINISH -> Page("Alles bereit", "Du kannst alles später im Profil und in den Einstellungen ändern.") {
                    ParkDailyCard(Modifier.fillMaxWidth()) {
                        Text(if (name.isBlank()) "Ohne Namen" else "Name: ${name.trim()}")
                        Text("Medikamente eingetragen: ${addedMeds.size}")
                        Text("Health Connect: ${if (healthGranted.value) "verbunden" else "nicht verbunden"}")
                        Text("Schrittziel: $stepGoal")
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // On the first page, an empty text keeps the Next button pushed to the right by
            // SpaceBetween.
            if (step.ordinal > 0) AppTextButton(text = "Zurück", onClick = { step = OnboardingStep.entries[step.ordinal - 1] })
            else Text("")
            // Next moves to the following enum entry. On FINISH the same button calls finish
            // instead, so the wizard never indexes past the last entry.
            BigButton(
                text = if (step == OnboardingStep.FINISH) "Los geht's" else "Weiter",
                onClick = { if (step == OnboardingStep.FINISH) finish() else step = OnboardingStep.entries[step.ordinal + 1] },
            )
        }
    }
}

/**
 * Emits the title and intro into the caller's scrolling column, followed by the page's own content
 * in a nested column with fixed spacing.
 */
@Composable
private fun Page(title: String, intro: String, content: @Composable ColumnScope.() -> Unit) {
    Text(title, style = MaterialTheme.typography.headlineMedium)
    Text(intro, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f))
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
}

/**
 * Unlike the settings screen's row switch, only the switch itself reacts to taps; the label is not
 * clickable.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
