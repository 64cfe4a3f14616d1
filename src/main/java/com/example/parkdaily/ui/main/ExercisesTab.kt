package com.example.parkdaily.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.R
import com.example.parkdaily.data.BlockID
import com.example.parkdaily.data.ExerciseBlock
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.IconBadge
import com.example.parkdaily.ui.components.MetaChip
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.SectionHeader
import com.example.parkdaily.ui.components.bouncyClickable

/**
 * Today's blocks of the day plan, the balance and BIG blocks, the way to the voice, logopedics,
 * meditation and finger-tap screens, and the single movement and logopedics exercises.
 */
@Composable
fun ExercisesTab(
    onStartExercise: (ExerciseBlock, Boolean) -> Unit,
    onOpenVoiceExercises: () -> Unit,
    onOpenLogopedics: () -> Unit,
    onOpenMeditation: () -> Unit,
    onOpenFingerTap: () -> Unit,
    onOpenExercise: (id: String, isLogopedics: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val vm = LocalAppViewModel.current
    val done = vm.completedBlocks
    val plan = vm.todayPlan

    Box(modifier.fillMaxSize().background(Brush.verticalGradient(listOf(AppTheme.colors.canvasTop, AppTheme.colors.canvasBottom)))) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Übungen", style = MaterialTheme.typography.displayLarge)

            ParkDailyCard(Modifier.fillMaxWidth()) {
                SectionHeader("Heute", "${vm.score.total} Punkte")
                Spacer(Modifier.height(4.dp))
                Text(
                    "Bewegung: ${vm.score.exercises} von 40 Punkten · Erledigte Blöcke: ${vm.exerciseProgressCount}",
                    color = AppTheme.colors.mutedText,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            plan?.let {
                SectionHeader("${it.weekday}: ${it.theme}")
                Text(it.focus, color = AppTheme.colors.mutedText, style = MaterialTheme.typography.bodyMedium)
                it.blocks.forEach { block ->
                    BlockCard(block, R.drawable.tabler_stretching, block.blockId in done) { onStartExercise(block, false) }
                }
            }

            SectionHeader("Balance & BIG")
            vm.balanceBlock?.let { block ->
                BlockCard(block, R.drawable.tabler_yoga, vm.dailyLog.balanceBlockDone == true) { onStartExercise(block, true) }
            }
            vm.bigBlock?.let { block ->
                BlockCard(block, R.drawable.tabler_arrows_maximize, BlockID.big in done) { onStartExercise(block, false) }
            }

            SectionHeader("Stimme, Ruhe & Test")
            BigButton("LSVT LOUD Stimmtraining", onOpenVoiceExercises, Modifier.fillMaxWidth(), BigButtonVariant.SECONDARY)
            BigButton("Logopädie", onOpenLogopedics, Modifier.fillMaxWidth(), BigButtonVariant.SECONDARY)
            BigButton("Meditation & Atmung", onOpenMeditation, Modifier.fillMaxWidth(), BigButtonVariant.SECONDARY)
            BigButton("Finger-Tapping-Test", onOpenFingerTap, Modifier.fillMaxWidth(), BigButtonVariant.SECONDARY)

            SectionHeader("Einzelübungen")
            vm.movementExercises.forEach { ex ->
                ExerciseCard(ex.title, ex.category, if (ex.seated == true) "Im Sitzen" else null) { onOpenExercise(ex.id, false) }
            }

            SectionHeader("Logopädie-Übungen")
            vm.logopedicsExercises.forEach { ex ->
                ExerciseCard(ex.title, ex.category, null) { onOpenExercise(ex.id, true) }
            }
        }
    }
}

@Composable
private fun BlockCard(block: ExerciseBlock, iconRes: Int, isDone: Boolean, onStart: () -> Unit) {
    ParkDailyCard(Modifier.fillMaxWidth().bouncyClickable(onClick = onStart), emphasized = !isDone) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBadge(iconRes, if (isDone) AppTheme.colors.success else AppTheme.colors.primary, 44.dp)
            Column(Modifier.weight(1f)) {
                Text(block.label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(
                    "${block.durationMin} Min. · ${block.steps.size} Übungen",
                    color = AppTheme.colors.mutedText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (isDone) MetaChip("Erledigt ✓", AppTheme.colors.success) else MetaChip("Starten")
        }
    }
}

@Composable
private fun ExerciseCard(title: String, category: String, note: String?, onOpen: () -> Unit) {
    ParkDailyCard(Modifier.fillMaxWidth().bouncyClickable(onClick = onOpen)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(category, color = AppTheme.colors.accent, style = MaterialTheme.typography.labelSmall)
                Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            }
            note?.let { MetaChip(it, AppTheme.colors.success) }
            Text("›", color = AppTheme.colors.mutedText, style = MaterialTheme.typography.titleMedium)
        }
    }
}
