/*
 * Shows a dialog where the user picks a breathing pattern and a session length, then runs a timed
 * breathing session with a pulsing circle and vibration cues, and ends on a completion screen.
 * getSteps turns a pattern into the steps of one cycle, and the dialog walks through that list
 * with an index that only grows and is read modulo the list size. One LaunchedEffect keyed on the
 * active flag runs a 100 ms tick loop that advances steps and counts down the session. The active
 * and completed flags together choose which of the three screens is shown.
 */
package com.example.parkdaily.ui.components

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.parkdaily.theme.AppTheme
import kotlinx.coroutines.delay

/**
 * Maps each pattern to the ordered steps of one breathing cycle, which the dialog repeats until
 * the session time runs out; the when is an expression over the enum, so a new pattern fails to
 * compile until it gets a branch here.
 */
fun BreathingPattern.getSteps(): List<BreathingStep> {
    return when (this) {
        BreathingPattern.RELAXING -> listOf(
            BreathingStep("Einatmen", 4f, 1.0f),
            BreathingStep("Atem anhalten", 7f, 1.0f),
            BreathingStep("Ausatmen", 8f, 0.4f)
        )
        // Four steps of equal length, ending with a hold at the same 0.4 value the exhale uses.
        BreathingPattern.BOX -> listOf(
            BreathingStep("Einatmen", 4f, 1.0f),
            BreathingStep("Atem anhalten", 4f, 1.0f),
            BreathingStep("Ausatmen", 4f, 0.4f),
            BreathingStep("Atem anhalten", 4f, 0.4f)
        )
        // Two steps and no hold, so the circle swings straight between the 1.0 and 0.4 values.
        BreathingPattern.GENTLE -> listOf(
            BreathingStep("Einatmen", 4f, 1.0f),
            BreathingStep("Ausatmen", 6f, 0.4f)
        )
    }
}

/** [initialPattern] and [initialMinutes] preselect the choices, e.g. from a meditation of the hub. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BreathingMeditationDialog(
    onDismiss: () -> Unit,
    initialPattern: BreathingPattern = BreathingPattern.RELAXING,
    initialMinutes: Int = 5,
) {
    val context = LocalContext.current
    // Looked up once and kept across recompositions; a null result is tolerated because
    // triggerHaptic only uses it through safe calls.
    val vibrator = remember { ContextCompat.getSystemService(context, Vibrator::class.java) }

    // remember has no keys, so changing initialPattern or initialMinutes while the dialog stays
    // shown does not reset the user's choice.
    var selectedPattern by remember { mutableStateOf(initialPattern) }
    var selectedDurationMins by remember { mutableIntStateOf(initialMinutes) }

    var isActive by remember { mutableStateOf(false) }
    var completed by remember { mutableStateOf(false) }
    // Both this and stepTimeRemainingSec are overwritten when a session starts, so their starting
    // values only matter before the first run.
    var remainingSeconds by remember { mutableIntStateOf(300) }

    // Never wraps back to zero during a session; every read takes it modulo steps.size.
    var currentStepIndex by remember { mutableIntStateOf(0) }
    var stepTimeRemainingSec by remember { mutableFloatStateOf(4f) }

    // Keyed on the pattern so the list is rebuilt only when the selection changes.
    val steps = remember(selectedPattern) { selectedPattern.getSteps() }
    // Modulo keeps the index in range as cycles repeat, e.g. BOX with index 5 gives 5 % 4 = 1, the
    // first hold step.
    val currentStep = steps[currentStepIndex % steps.size]

    // While inactive the circle rests at 0.4; during a session the tween length equals the current
    // step's duration, so a RELAXING exhale shrinks it from 1.0 to 0.4 over 8000 ms.
    val targetScale = if (isActive) currentStep.scaleTarget else 0.4f
    val animatedScale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = tween(durationMillis = (currentStep.durationSec * 1000).toInt(), easing = FastOutSlowInEasing),
        label = "BreathingScale"
    )

    // The effect restarts whenever isActive flips; setting it to false cancels the running loop,
    // and the new run with false does nothing, which is how Abbrechen stops the session.
    LaunchedEffect(isActive) {
        if (isActive) {
            // Reset on every start so a second session after a cancel begins from the full
            // duration and the first step.
            remainingSeconds = selectedDurationMins * 60
            currentStepIndex = 0
            stepTimeRemainingSec = steps[0].durationSec

            triggerHaptic(vibrator, 100)

            // Reads the state variable each tick, so the loop also ends here if isActive turns
            // false between ticks.
            while (isActive && remainingSeconds > 0) {
                delay(100)
                stepTimeRemainingSec -= 0.1f

                // Repeated float subtraction of 0.1 rarely lands exactly on zero, so a small
                // threshold catches a value just above zero instead of missing it and going
                // negative.
                if (stepTimeRemainingSec <= 0.05f) {
                    currentStepIndex += 1
                    // The next step's length is loaded in full, and the 40 ms buzz marks the
                    // change of phase.
                    val nextStep = steps[currentStepIndex % steps.size]
                    stepTimeRemainingSec = nextStep.durationSec

                    triggerHaptic(vibrator, 40)
                }

                // Count down the session once per full second of the current step
                if (((stepTimeRemainingSec * 10).toInt() % 10 == 0) && remainingSeconds > 0) {
                    // The check truncates the step time times ten, so 3.0 gives 30 and counts
                    // while 3.5 gives 35 and does not; a freshly loaded step length such as 4.0
                    // gives 40 and counts as well.
                    remainingSeconds -= 1
                }
            }
            // Reached only when the countdown finished, not after a cancel, so the completion
            // screen and the long 300 ms buzz appear only for a full session.
            if (remainingSeconds <= 0) {
                isActive = false
                completed = true
                triggerHaptic(vibrator, 300)
            }
        }
    }

    // Dismissing from outside calls onDismiss even mid-session; if the caller then removes this
    // composable, the effect and its loop are cancelled with it.
    BasicAlertDialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            Box(Modifier.fillMaxWidth().padding(24.dp)) {
                when {
                    // Setup screen, shown before the first start and again after a cancel, since
                    // cancelling leaves completed false.
                    !isActive && !completed -> {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                        ) {
                            Text(
                                "Atem- & Entspannungsmeditation",
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )
                            Text(
                                "Bewusstes Atmen senkt die Herzfrequenz, beruhigt das Nervensystem und kann Tremor sowie Stress verringern.",
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium
                            )

                            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("Atemmuster", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                                // Lists every pattern in enum order; tapping one only changes the
                                // selection and does not start anything.
                                BreathingPattern.entries.forEach { pattern ->
                                    val selected = selectedPattern == pattern
                                    Surface(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(ParkDailyRadius.M))
                                            .clickable { selectedPattern = pattern },
                                        shape = RoundedCornerShape(ParkDailyRadius.M),
                                        color = if (selected) AppTheme.colors.primary.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                                        border = BorderStroke(1.5.dp, if (selected) AppTheme.colors.primary else Color.Transparent)
                                    ) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Column {
                                                Text(pattern.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                                Text(pattern.subtitle, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
                                            }
                                            if (selected) {
                                                Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = AppTheme.colors.primary)
                                            }
                                        }
                                    }
                                }
                            }

                            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("Dauer", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // Only these three lengths are offered; an initialMinutes
                                    // outside them highlights no button but is still used for the
                                    // session and the completion text.
                                    listOf(2, 5, 10).forEach { mins ->
                                        val selected = selectedDurationMins == mins
                                        Button(
                                            onClick = { selectedDurationMins = mins },
                                            modifier = Modifier.weight(1f),
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = if (selected) AppTheme.colors.primary else MaterialTheme.colorScheme.surfaceVariant
                                            )
                                        ) {
                                            Text("$mins Min.", color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface)
                                        }
                                    }
                                }
                            }

                            Spacer(Modifier.height(8.dp))
                            // Flipping isActive is all that is needed, because the LaunchedEffect
                            // reacts to it and sets up the timers.
                            BigButton("Meditation starten", onClick = { isActive = true })
                            AppTextButton("Schlie\u00DFen", onClick = onDismiss)
                        }
                    }
                    // Checked before the session branch and never reset here, so once true this
                    // screen stays until the dialog is dismissed.
                    completed -> {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Icon(Icons.Filled.Star, contentDescription = null, modifier = Modifier.size(64.dp), tint = AppTheme.colors.primary)
                            Text("Gut gemacht!", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                            Text(
                                "Du hast $selectedDurationMins Minuten lang geatmet und deine Muskeln entspannt.",
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            BigButton("Fertig", onClick = onDismiss)
                        }
                    }
                    else -> {
                        // Session screen: remaining time, a cancel button, and the breathing
                        // circle with the current step's label.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(24.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "Restzeit: ${formatTime(remainingSeconds)}",
                                    style = MaterialTheme.typography.titleMedium,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                                    fontWeight = FontWeight.Bold
                                )
                                // Cancelling clears only isActive, which stops the loop and
                                // returns to the setup screen with the previous choices kept.
                                AppTextButton("Abbrechen", onClick = { isActive = false }, danger = true)
                            }

                            // The 240 dp ring stays fixed while the 200 dp disc inside is scaled,
                            // so at 1.0 the disc nearly fills the ring and at 0.4 it shrinks to 80
                            // dp.
                            Box(Modifier.size(240.dp), contentAlignment = Alignment.Center) {
                                Box(
                                    modifier = Modifier
                                        .size(240.dp)
                                        .border(4.dp, AppTheme.colors.primary.copy(alpha = 0.2f), CircleShape)
                                )
                                Box(
                                    modifier = Modifier
                                        .size(200.dp)
                                        .scale(animatedScale)
                                        .clip(CircleShape)
                                        .background(
                                            Brush.radialGradient(
                                                listOf(
                                                    AppTheme.colors.primary,
                                                    AppTheme.colors.primary.copy(alpha = 0.7f)
                                                )
                                            )
                                        )
                                )
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(currentStep.title, style = MaterialTheme.typography.titleLarge, color = Color.White, fontWeight = FontWeight.Bold)
                                    // Rounds up so the label never shows 0 while a step is
                                    // running, e.g. 3.2 s left shows 4s and 0.1 s shows 1s.
                                    Text("${Math.ceil(stepTimeRemainingSec.toDouble()).toInt()}s", style = MaterialTheme.typography.titleMedium, color = Color.White.copy(alpha = 0.9f))
                                }
                            }
                            // Shows the pattern's title under the circle during the session.
                            Text(selectedPattern.title, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Plays one vibration of ms milliseconds and does nothing when no vibrator is available.
 */
private fun triggerHaptic(vibrator: Vibrator?, ms: Long) {
    try {
        // VibrationEffect exists from API 26; older devices get the deprecated duration-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(ms)
        }
    } catch (e: Exception) {
        // Any exception from the vibrator is printed and swallowed, so a failed vibration does not
        // end the tick loop that calls this.
        e.printStackTrace()
    }
}

/**
 * Formats seconds as zero-padded minutes and seconds, e.g. 125 gives 2 and 5, shown as 02:05, and
 * 600 gives 10:00.
 */
private fun formatTime(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return String.format("%02d:%02d", m, s)
}
