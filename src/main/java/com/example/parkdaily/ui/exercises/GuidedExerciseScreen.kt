@file:OptIn(ExperimentalMaterial3Api::class)

package com.example.parkdaily.ui.exercises

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.parkdaily.R
import com.example.parkdaily.data.GuidedExercise
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.MetaChip
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.StepTimerView
import com.example.parkdaily.ui.components.TipBanner

import java.util.Locale

/**
 * One movement or logopedics exercise: purpose, start position, numbered steps and tips. Sections
 * whose field is empty are left out; [accentOverride] recolours the headings (logopedics).
 */
@Composable
fun GuidedExerciseScreen(
    exercise: GuidedExercise,
    onBack: () -> Unit,
    seated: Boolean,
    accentOverride: Color?,
) {
    val accent = accentOverride ?: AppTheme.colors.primary
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(exercise.title, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = Color.Transparent,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(AppTheme.colors.canvasTop, AppTheme.colors.canvasBottom)))
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(exercise.category.uppercase(Locale.ROOT), color = accent, style = MaterialTheme.typography.labelSmall)
            Text(exercise.description, style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                exercise.reps?.let { MetaChip("$it Wiederholungen", accent) }
                exercise.durationSec?.let { MetaChip("$it Sek.", accent) }
                if (seated) MetaChip("Im Sitzen", AppTheme.colors.success)
            }
            if (seated) {
                TipBanner(R.drawable.tabler_accessible, "Diese Übung machst du im Sitzen auf einem stabilen Stuhl.")
            }
            exercise.purpose?.let { GuidedSection("Wozu", listOf(it), accent) }
            exercise.startPosition?.let { GuidedSection("Ausgangsposition", listOf(it), accent) }
            exercise.steps?.takeIf { it.isNotEmpty() }?.let { steps ->
                GuidedSection("Ablauf", steps.mapIndexed { i, s -> "${i + 1}. $s" }, accent)
            }
            exercise.tips?.takeIf { it.isNotEmpty() }?.let { tips ->
                GuidedSection("Tipps", tips.map { "• $it" }, accent)
            }
            exercise.durationSec?.let { StepTimerView(seconds = it) }
        }
    }
}

@Composable
private fun GuidedSection(title: String, lines: List<String>, accent: Color) {
    ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
        Text(title, color = accent, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        lines.forEach { Text(it, style = MaterialTheme.typography.bodyLarge) }
    }
}
