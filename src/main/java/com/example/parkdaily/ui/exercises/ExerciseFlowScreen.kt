/*
 * Runs one exercise block as a guided flow: a safety checklist is shown first when the block calls
 * for it, then a step-by-step player walks through the block's steps. ExerciseFlowScreen holds the
 * only flow state, the current step index and whether safety was confirmed. It passes that state
 * down to SafetyPreflight and ExercisePlayer, which report back through callbacks. When the
 * profile asks for seated exercises, seated-friendly steps are moved to the front before playback.
 * Finishing the last step records completion on the view model and then calls onDismiss.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.example.parkdaily.ui.exercises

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.R
import com.example.parkdaily.data.BlockID
import com.example.parkdaily.data.ExerciseBlock
import com.example.parkdaily.data.ExerciseStep
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.ExerciseStepVideos
import com.example.parkdaily.ui.components.IconBadge
import com.example.parkdaily.ui.components.MetaChip
import com.example.parkdaily.ui.components.MetronomeView
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.StepTimerView
import com.example.parkdaily.ui.components.TipBanner
import com.example.parkdaily.ui.components.TipBannerKind

/**
 * Entry point for a block session. It decides between the preflight checklist and the player from
 * the profile, the block and isBalance. Completion is written to the view model only from the
 * player's finish path; cancelling from either screen just calls onDismiss.
 */
@Composable
fun ExerciseFlowScreen(
    block: ExerciseBlock,
    isBalance: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The shared view model comes from a composition local, so this screen must be composed under
    // a provider for LocalAppViewModel.
    val vm = LocalAppViewModel.current
    // Zero-based index into orderedSteps, kept across recompositions. The player only ever moves
    // it forward by one and never past the last index.
    var stepIndex by remember { mutableStateOf(0) }
    // Once set to true it stays true for as long as this screen is in the composition, so moving
    // between steps does not bring the checklist back.
    var safetyConfirmed by remember { mutableStateOf(false) }

    val profile = vm.profile
    // The gate applies if any of three conditions holds: a balance session, the block with id big,
    // or a profile in the postural stage. For example, with isBalance false and blockId big the
    // checklist is shown. The value is recomputed when profile, block or isBalance change.
    val needsSafetyGate = remember(profile, block, isBalance) {
        isBalance || block.blockId == BlockID.big || vm.profile.isPosturalStage
    }
    // Step order is cached per profile and block, and the original list is returned unchanged when
    // seated exercises are not wanted.
    val orderedSteps = remember(profile, block) {
        val all = block.steps
        if (vm.profile.wantsSeatedExercises) {
            // Each step is mapped to 1 if seated-friendly and 0 otherwise, and the comparison runs
            // b against a so the order is descending. sortedWith is stable, so steps in the same
            // group keep their original order. For example, [A, B seated, C, D seated] becomes [B,
            // D, A, C].
            all.sortedWith { a, b ->
                val aSeated = if (a.isSeatedFriendly()) 1 else 0
                val bSeated = if (b.isSeatedFriendly()) 1 else 0
                bSeated.compareTo(aSeated) // seated-friendly steps first
            }
        } else all
    }

    // The checklist replaces the player entirely until it is confirmed. Confirming only flips
    // safetyConfirmed, and the next recomposition then shows the player.
    if (needsSafetyGate && !safetyConfirmed) {
        // A missing Hoehn-Yahr stage is treated as 0, so the stage-4 warning appears only for a
        // known stage of 4 or higher.
        SafetyPreflight(
            onConfirm = { safetyConfirmed = true },
            onCancel = onDismiss,
            hasHYStage4 = (vm.profile.hoehnYahrStage ?: 0) >= 4,
            wantsSeated = vm.profile.wantsSeatedExercises,
        )
    } else {
        // The player is stateless about position: it reads stepIndex and asks for changes through
        // onStepChange. onFinish picks completeBalanceBlock for balance sessions and completeBlock
        // with the block id otherwise, and dismisses only after recording.
        ExercisePlayer(
            blockLabel = block.label,
            steps = orderedSteps,
            stepIndex = stepIndex,
            isBalance = isBalance,
            onStepChange = { stepIndex = it },
            onFinish = {
                if (isBalance) vm.completeBalanceBlock() else vm.completeBlock(block.blockId)
                onDismiss()
            },
            onCancel = onDismiss,
            isPostural = vm.profile.isPosturalStage,
            wantsSeated = vm.profile.wantsSeatedExercises,
        )
    }
}

// ── Safety preflight ────────────────────────────────────────────────────────

@Composable
private fun SafetyPreflight(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    hasHYStage4: Boolean,
    wantsSeated: Boolean,
) {
    // Keeps the checklist scrollable on small screens or with large font sizes, so the confirm
    // button stays reachable.
    val scrollState = rememberScrollState()
    // One flag per checklist row, all starting unticked. They live only as long as this
    // composable, so leaving and re-entering the preflight starts over.
    var check1 by remember { mutableStateOf(false) }
    var check2 by remember { mutableStateOf(false) }
    var check3 by remember { mutableStateOf(false) }

    // The app bar's cancel action goes straight to onCancel without confirming anything, and
    // safeDrawing insets keep the content clear of system bars and cutouts.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("App") },
                navigationIcon = {
                    AppTextButton("Abbrechen", onClick = onCancel)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            AppTheme.colors.canvasTop,
                            AppTheme.colors.canvasBottom,
                        )
                    )
                )
                .verticalScroll(scrollState)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(
                text = "Sicher starten",
                style = MaterialTheme.typography.displayMedium,
            )
            Text(
                text = "Prüfe bitte kurz diese Sicherheitsaspekte, bevor du mit den Übungen beginnst.",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyLarge,
            )

            // Each row is stateless: it shows its flag and writes the new value back through the
            // lambda, so the three flags stay the single source for the button below.
            SafetyCheckRow(
                number = 1,
                text = "Festhalten an Stuhl, Wand oder Geländer bereitstellen",
                checked = check1,
                onCheckedChange = { check1 = it },
            )
            SafetyCheckRow(
                number = 2,
                text = "Genug freier Platz um dich herum vorhanden",
                checked = check2,
                onCheckedChange = { check2 = it },
            )
            SafetyCheckRow(
                number = 3,
                text = "Bei Schwindel oder Unsicherheit sofort abbrechen",
                checked = check3,
                onCheckedChange = { check3 = it },
            )

            // The warning banner is added only for the stage-4 case computed by the caller. It is
            // informational and does not block confirmation.
            if (hasHYStage4) {
                TipBanner(
                    iconRes = R.drawable.tabler_alert_triangle_filled,
                    text = "Hinweis: Bitte trainiere im Sitzen oder lasse dich unterstützen.",
                    kind = TipBannerKind.WARNING,
                )
            }
            // The info banner mirrors the seated preference that also drives the step reordering
            // in ExerciseFlowScreen.
            if (wantsSeated) {
                TipBanner(
                    iconRes = R.drawable.tabler_sun_filled,
                    text = "Sitzende und gestützte Übungen werden bevorzugt.",
                    kind = TipBannerKind.INFO,
                )
            }

            Spacer(Modifier.weight(1f))

            // The button stays disabled until all three rows are ticked. Unticking any row
            // disables it again.
            BigButton(
                text = "Ich bin bereit",
                onClick = onConfirm,
                modifier = Modifier.fillMaxWidth(),
                variant = BigButtonVariant.PRIMARY,
                enabled = check1 && check2 && check3,
            )
        }
    }
}

/**
 * A stateless checklist row that shows a numbered circle, the text and a checkbox. The checked
 * state is owned by the caller.
 */
@Composable
private fun SafetyCheckRow(
    number: Int,
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A 36 dp circle filled with a primary-to-secondary gradient that holds the row number
            // in white.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(
                        Brush.linearGradient(
                            listOf(AppTheme.colors.primary, AppTheme.colors.secondary),
                        ),
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "$number",
                    style = MaterialTheme.typography.labelLarge.copy(
                        color = Color.White,
                    ),
                )
            }
            // weight(1f) lets the text take the remaining width and wrap, which keeps the checkbox
            // pinned to the right edge.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange,
            )
        }
    }
}

// ── Exercise player ─────────────────────────────────────────────────────────

@Composable
private fun ExercisePlayer(
    blockLabel: String,
    steps: List<ExerciseStep>,
    stepIndex: Int,
    isBalance: Boolean,
    onStepChange: (Int) -> Unit,
    onFinish: () -> Unit,
    onCancel: () -> Unit,
    isPostural: Boolean,
    wantsSeated: Boolean,
) {
    // With no steps the player draws nothing at all, not even the app bar, and this also keeps the
    // indexing below from failing on an empty list.
    if (steps.isEmpty()) return
    // stepIndex must lie in 0 until steps.size. The only writer advances it while the step is not
    // last, so it stays in range for a fixed list.
    val step = steps[stepIndex]
    // With 3 steps, index 2 is last. The >= comparison also counts any larger index as last.
    val isLast = stepIndex >= steps.size - 1

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(blockLabel) },
                navigationIcon = {
                    AppTextButton("Beenden", onClick = onCancel)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            AppTheme.colors.canvasTop,
                            AppTheme.colors.canvasBottom,
                        )
                    )
                ),
            verticalArrangement = Arrangement.Top,
        ) {
            // Progress segments
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One equal-width segment per step. Segments up to and including the current step
                // are filled, so at stepIndex 1 of 4 the first two segments are in primary color.
                steps.forEachIndexed { i, _ ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(6.dp)
                            .clip(CircleShape)
                            .background(
                                if (i <= stepIndex) AppTheme.colors.primary else AppTheme.colors.hairline
                            ),
                    )
                }
            }

            // weight(1f) gives the step content all the height between the progress bar and the
            // bottom bar and scrolls within it, so the action buttons stay visible.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The index is shown one-based, so index 0 of 5 reads "Schritt 1 von 5".
                Text(
                    text = "Schritt ${stepIndex + 1} von ${steps.size}",
                    color = AppTheme.colors.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
                Text(
                    text = step.title,
                    style = MaterialTheme.typography.displayMedium,
                )
                // Pills
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The seated chip appears only when the user wants seated exercises and this
                    // step qualifies, the same test used for ordering.
                    if (wantsSeated && step.isSeatedFriendly()) {
                        MetaChip("Sitzend / gestützt", AppTheme.colors.success)
                    }
                    // The hold-on chip depends on the session type and the profile, not on the
                    // step, so it shows on every step of a balance or postural session.
                    if (isBalance || isPostural) {
                        MetaChip("Festhalten", AppTheme.colors.accent)
                    }
                    // optional is nullable, and comparing to true treats null as not optional.
                    if (step.optional == true) {
                        MetaChip("Optional", AppTheme.colors.secondary)
                    }
                }

                // The video section appears when either asset is set. The one that is absent is
                // passed on as null.
                if (step.introVideoFile != null || step.videoFile != null) {
                    ExerciseStepVideos(
                        introVideoAsset = step.introVideoFile,
                        practiceVideoAsset = step.videoFile,
                    )
                }

                // Description card
                ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = step.description,
                        style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 24.sp),
                    )
                }

                // Reps
                if (step.reps != null) {
                    // The reps card appears only for steps that define a repetition count.
                    ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            IconBadge(
                                iconRes = R.drawable.tabler_arrows_maximize,
                                tint = AppTheme.colors.primary,
                                size = 48.dp,
                            )
                            Column {
                                Text(
                                    text = "Wiederholungen",
                                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                // A count of 10 is shown as "10×".
                                Text(
                                    text = "${step.reps}×",
                                    style = MaterialTheme.typography.titleLarge.copy(
                                        color = AppTheme.colors.primary,
                                        fontSize = 32.sp,
                                    ),
                                )
                            }
                        }
                    }
                }

                // Metronome
                if (step.metronomeBpm != null) {
                    // The metronome is added only when the step defines a tempo. Steps can combine
                    // reps, a metronome and a timer.
                    MetronomeView(bpm = step.metronomeBpm)
                }

                // Timer
                if (step.durationSec != null) {
                    // The timer is added only for steps with a duration in seconds.
                    StepTimerView(seconds = step.durationSec)
                }
            }

            // Bottom bar
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // On the last step this button finishes the block through onFinish. On any other
                // step it advances by exactly one.
                BigButton(
                    text = if (isLast) "Block abschließen" else "Weiter",
                    onClick = {
                        if (isLast) onFinish() else onStepChange(stepIndex + 1)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    variant = BigButtonVariant.SUCCESS,
                )
                // The skip button is offered only for optional steps. It runs the same action as
                // the main button, so skipping the last step also finishes and records the block.
                if (step.optional == true) {
                    BigButton(
                        text = "Überspringen",
                        onClick = {
                            if (isLast) onFinish() else onStepChange(stepIndex + 1)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        variant = BigButtonVariant.SECONDARY,
                    )
                }
            }
        }
    }
}
