/*
 * Shows a scrollable list of speech, swallowing and breathing exercises taken from the shared view
 * model. The user can tick each exercise off, and timed exercises can run a countdown that marks
 * them done when it reaches zero. All state is local to the composable: a set of completed ids and
 * one timer, made of the active id, the remaining seconds and a running flag. Because there is
 * only one timer, only one exercise counts down at a time. A LaunchedEffect keyed on the flag and
 * the seconds runs the countdown, and everything held in remember is lost once the screen leaves
 * composition.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.HapticHelper
import com.example.parkdaily.ui.components.ParkDailyCard
import com.example.parkdaily.ui.components.ParkDailyRadius

import java.util.Locale

import kotlinx.coroutines.delay

/**
 * onBack is only invoked by the top bar's navigation icon; the caller's modifier goes to the
 * Scaffold with fillMaxSize appended.
 */
@Composable
fun LogopedicsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only logopedicsExercises is read from the view model, and it is re-read on every
    // recomposition, so the list order on screen follows that list.
    val vm = LocalAppViewModel.current
    // The context is captured here so the effect and the click lambdas can pass it to the haptic
    // helper calls.
    val context = LocalContext.current
    val scrollState = rememberScrollState()

    // An immutable set is replaced on every change so Compose sees a new value and recomposes;
    // adding an id that is already present leaves the set unchanged, so no duplicates can occur.
    var completedIds by remember { mutableStateOf(setOf<String>()) }

    // Timer-State
    var activeTimerId by remember { mutableStateOf<String?>(null) }
    // Set to the exercise's durationSec when a timer starts and decremented once per second by the
    // effect below.
    var currentTimerSec by remember { mutableIntStateOf(0) }
    // Setting this to false pauses the countdown but keeps activeTimerId and currentTimerSec as
    // they are; the next start still resets the seconds to the full duration.
    var timerRunning by remember { mutableStateOf(false) }

    // Each decrement changes currentTimerSec, a key, so the effect is cancelled and relaunched and
    // each run performs at most one step. For example, a duration of 3 goes 3, 2, 1, 0 over about
    // three seconds, then stops and marks the exercise done. Turning timerRunning off cancels the
    // pending wait.
    LaunchedEffect(timerRunning, currentTimerSec) {
        if (timerRunning && currentTimerSec > 0) {
            // delay is cancellable; if a key changes during the wait, this run ends without
            // decrementing, which is how pausing or switching exercises takes effect immediately.
            delay(1000)
            currentTimerSec--
            HapticHelper.performTick(context)
            // Zero is only reached through the decrement just above, so completion fires once per
            // countdown and never for a timer started at zero.
            if (currentTimerSec == 0) {
                timerRunning = false
                HapticHelper.performSuccess(context)
                // activeTimerId is not cleared here. Since timerRunning is now false, no card
                // treats it as running, and the id of the exercise active at this moment is added
                // to the done set.
                activeTimerId?.let { completedIds = completedIds + it }
            }
        }
    }

    // Both the Scaffold and the top bar are transparent, so the gradient Box drawn inside the
    // content shows behind them.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Logopädie", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The string is the icon's content description for accessibility services.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück")
                    }
                }, colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
            )
        }, containerColor = Color.Transparent
    ) { padding ->

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            AppTheme.colors.canvasTop, AppTheme.colors.canvasBottom
                        )
                    )
                )
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
            // Padding comes after verticalScroll, so it belongs to the scrolled content and moves
            // with it instead of staying fixed at the viewport edges.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Static header card; it does not depend on any state.
                ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Sprache, Schlucken und Atmung",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Übungen zur Stimme, Artikulation und bewussten Atmung.",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                // One card per exercise. isDone is recomputed from completedIds on every
                // recomposition, so all controls in the card reflect the latest set.
                vm.logopedicsExercises.forEach { item ->
                    val isDone = item.id in completedIds
                    ParkDailyCard(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Locale.ROOT keeps the uppercasing independent of the device
                            // language.
                            Text(
                                item.category.uppercase(Locale.ROOT),
                                color = AppTheme.colors.accent,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The "done" badge appears only while the id is in completedIds,
                            // whether it got there by the timer or by a manual toggle.
                            if (isDone) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Icon(
                                        Icons.Default.CheckCircle,
                                        null,
                                        modifier = Modifier.size(16.dp),
                                        tint = AppTheme.colors.success
                                    )
                                    Text(
                                        "Erledigt",
                                        color = AppTheme.colors.success,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(
                            item.title,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            item.description,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(10.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The repetitions chip appears only when reps is non-null, and the
                            // duration chip below likewise; with both null the row stays empty.
                            item.reps?.let { reps ->
                                Surface(
                                    shape = RoundedCornerShape(ParkDailyRadius.M),
                                    color = AppTheme.colors.accent.copy(alpha = 0.12f)
                                ) {
                                    Text(
                                        "$reps Wiederholungen",
                                        modifier = Modifier.padding(
                                            horizontal = 10.dp, vertical = 4.dp
                                        ),
                                        color = AppTheme.colors.accent,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                            item.durationSec?.let { duration ->
                                Surface(
                                    shape = RoundedCornerShape(ParkDailyRadius.M),
                                    color = AppTheme.colors.primary.copy(alpha = 0.12f)
                                ) {
                                    Text(
                                        "$duration Sek. halten",
                                        modifier = Modifier.padding(
                                            horizontal = 10.dp, vertical = 4.dp
                                        ),
                                        color = AppTheme.colors.primary,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // Timed exercises get a timer button plus a separate check icon, while
                        // untimed ones get a single toggle button.
                        if (item.durationSec != null) {
                            // This is true only while the shared timer is running for this very
                            // item. A paused timer, or one running for another exercise, shows the
                            // start label with the full duration.
                            val isThisTimer = activeTimerId == item.id && timerRunning
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // While this item's timer is running a tap pauses it; otherwise a
                                // tap starts from the full duration and takes over the single
                                // timer. For example, if exercise A has 4 s left and B (10 s) is
                                // started, the timer becomes B with 10 s and A is not marked done.
                                BigButton(
                                    text = if (isThisTimer) "Pause (${currentTimerSec}s)" else "Timer starten (${item.durationSec}s)",
                                    onClick = {
                                        if (isThisTimer) {
                                            timerRunning = false
                                        } else {
                                            activeTimerId = item.id
                                            currentTimerSec = item.durationSec
                                            timerRunning = true
                                            HapticHelper.performClick(context)
                                        }
                                    },
                                    modifier = Modifier.weight(1f),
                                    variant = BigButtonVariant.PRIMARY,
                                    true
                                )
                                // The manual toggle works independently of the timer: unchecking
                                // does not stop a running countdown, and a countdown that finishes
                                // afterwards adds the id again.
                                IconButton(onClick = {
                                    completedIds = if (isDone) completedIds - item.id
                                    else completedIds + item.id
                                    HapticHelper.performSuccess(context)
                                }) {
                                    Icon(
                                        Icons.Default.CheckCircle,
                                        "Markieren",
                                        modifier = Modifier.size(32.dp),
                                        tint = if (isDone) AppTheme.colors.success else MaterialTheme.colorScheme.onSurface.copy(
                                            alpha = 0.3f
                                        )
                                    )
                                }
                            }
                        } else {
                            // For untimed exercises this button is the only way to toggle
                            // completion; its label and variant switch with isDone, and a tap on a
                            // done exercise removes it again.
                            BigButton(
                                text = if (isDone) "Als erledigt markiert" else "Übung erledigt",
                                onClick = {
                                    completedIds = if (isDone) completedIds - item.id
                                    else completedIds + item.id
                                    HapticHelper.performSuccess(context)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                variant = if (isDone) BigButtonVariant.SUCCESS else BigButtonVariant.PRIMARY,
                                true
                            )
                        }
                    }
                }
            }
        }
    }
}
