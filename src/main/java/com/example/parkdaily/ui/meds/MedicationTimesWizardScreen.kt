/*
 * Composable wizard that collects the daily intake times for one medication in three steps: choose
 * how many doses per day, enter each time one by one, then confirm a summary. All wizard state
 * lives in three remembered values: the current step, the list of time strings and the index of
 * the time being edited. The on-screen buttons move forward through these values, and the top
 * bar's back action moves backward through them. Choosing a frequency rebuilds the list through
 * MedicationWizardLogic.timesForFrequency, the time step edits entries in place, and confirming
 * passes the list through normalizeSuggestedTimes to onComplete; cancelling calls onCancel with no
 * times.
 */
package com.example.parkdaily.ui.meds

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.parkdaily.data.MedicationWizardLogic
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.ParkDailyRadius
import com.example.parkdaily.ui.components.ParkDailyTimeField

/**
 * Needs the Material 3 experimental opt-in because TopAppBar is used; onComplete receives the
 * final list of time strings and onCancel is called from the top bar at any step.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MedicationTimesWizardScreen(
    medicationName: String,
    medicationDose: String,
    initialTimes: List<String> = emptyList(),
    onComplete: (List<String>) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    var step by remember { mutableStateOf(MedicationWizardLogic.Step.FREQUENCY) }
    // Because remember has no key, initialTimes is read only when the state is first created, and
    // later changes to that parameter are ignored.
    var times by remember { mutableStateOf(MedicationWizardLogic.normalizeSuggestedTimes(initialTimes)) }
    // Points into times while on the TIME step; choosing a frequency resets it to 0.
    var timeIndex by remember { mutableIntStateOf(0) }
    // The time index only counts towards the step position while on the time step
    val page = MedicationWizardLogic.page(step, if (step == MedicationWizardLogic.Step.TIME) timeIndex else null)

    // Goes back one screen. From SUMMARY it reopens the last time entry, so three times give index
    // 2. The coerceAtLeast(0) keeps the index at 0 when times is empty, where size - 1 would be
    // -1. From TIME it goes to the previous entry, or to FREQUENCY from the first one. The edited
    // times are kept there and passed to timesForFrequency on the next choice.
    fun back() {
        when (step) {
            MedicationWizardLogic.Step.FREQUENCY -> onCancel()
            MedicationWizardLogic.Step.SUMMARY -> {
                timeIndex = (times.size - 1).coerceAtLeast(0)
                step = MedicationWizardLogic.Step.TIME
            }
            MedicationWizardLogic.Step.TIME -> {
                if (timeIndex > 0) timeIndex--
                else step = MedicationWizardLogic.Step.FREQUENCY
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Einnahmezeiten") },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.canvasTop),
                navigationIcon = { AppTextButton("Abbrechen", onCancel) },
                actions = {
                    if (step != MedicationWizardLogic.Step.FREQUENCY) {
                        // Hidden on FREQUENCY, where back() would only call onCancel, the same as
                        // the Abbrechen button.
                        AppTextButton("Zurück", ::back)
                    }
                },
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
            // The step number and count come from the page computed above; the name of the current
            // step is uppercased after the separator.
            Text(
                "SCHRITT ${page.stepNumber} VON ${page.stepCount} · ${
                    when (step) {
                        MedicationWizardLogic.Step.FREQUENCY -> "Häufigkeit"
                        MedicationWizardLogic.Step.TIME -> "Uhrzeit"
                        MedicationWizardLogic.Step.SUMMARY -> "Zusammenfassung"
                    }.uppercase()
                }",
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = colors.primary,
            )
            Text(
                medicationName,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // A blank dose is left out here and in the summary card.
            if (medicationDose.isNotBlank()) {
                Text(medicationDose, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
            }

            when (step) {
                MedicationWizardLogic.Step.FREQUENCY -> {
                    Text("Wie oft nimmst du dieses Medikament täglich?", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("Wähle die Anzahl der Einnahmen. Die Uhrzeiten kommen direkt danach.", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f))
                    // Offers exactly four fixed choices, from one to four doses a day.
                    for (count in 1..4) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(1.dp, colors.hairline, RoundedCornerShape(ParkDailyRadius.M))
                                .background(colors.cardFill, RoundedCornerShape(ParkDailyRadius.M))
                                .clickable {
                                    // The current times go in as the second argument, and editing
                                    // restarts at the first entry of the returned list.
                                    times = MedicationWizardLogic.timesForFrequency(count, times)
                                    timeIndex = 0
                                    step = MedicationWizardLogic.Step.TIME
                                }
                                .padding(16.dp),
                        ) {
                            Text("${count}× täglich", fontWeight = FontWeight.SemiBold)
                            Text(if (count == 1) "Eine feste Einnahmezeit" else "$count feste Einnahmezeiten", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f))
                        }
                    }
                }
                MedicationWizardLogic.Step.TIME -> {
                    // Falls back to "08:00" for display when timeIndex is outside times, for
                    // example when the list is empty.
                    val currentTime = if (timeIndex in times.indices) times[timeIndex] else "08:00"
                    Text("Wann nimmst du die ${timeIndex + 1}. Dosis?", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("Einnahme ${timeIndex + 1} von ${times.size}", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
                    // The edit writes into a fresh copy, so assigning it to the state triggers
                    // recomposition. An index past the end of the list drops the edit instead of
                    // throwing.
                    ParkDailyTimeField(
                        value = currentTime,
                        onValueChange = { new ->
                            times = times.toMutableList().also { if (timeIndex < it.size) it[timeIndex] = new }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = "Uhrzeit",
                    )
                    BigButton(
                        if (timeIndex >= times.lastIndex) "Zur Zusammenfassung" else "Nächste Uhrzeit",
                        {
                            // Using >= means an empty list (lastIndex -1) or a single time goes
                            // straight to the summary. With two times, index 0 shows "Nächste
                            // Uhrzeit" and advances to 1, which then shows "Zur Zusammenfassung".
                            if (timeIndex >= times.lastIndex) step = MedicationWizardLogic.Step.SUMMARY
                            else timeIndex++
                        },
                        Modifier.fillMaxWidth(),
                        variant = BigButtonVariant.PRIMARY,
                    )
                }
                MedicationWizardLogic.Step.SUMMARY -> {
                    Text("Passt der Plan?", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    ParkDailyCard(Modifier.fillMaxWidth()) {
                        Text(medicationName, fontWeight = FontWeight.SemiBold)
                        if (medicationDose.isNotBlank()) Text(medicationDose)
                        // Shows the count and the times joined with " · ", for example "2× täglich
                        // · 08:00 · 20:00".
                        Text("${times.size}× täglich · ${times.joinToString(" · ")}", color = colors.primary)
                    }
                    // The list goes through normalizeSuggestedTimes again, the same function
                    // applied to initialTimes when the state was created, so the result gets that
                    // treatment after the user's edits.
                    BigButton(
                        "Übernehmen",
                        { onComplete(MedicationWizardLogic.normalizeSuggestedTimes(times)) },
                        Modifier.fillMaxWidth(),
                        variant = BigButtonVariant.PRIMARY,
                    )
                }
            }
        }
    }
}
