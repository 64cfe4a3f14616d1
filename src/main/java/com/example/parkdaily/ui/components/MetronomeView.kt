/*
 * Shows a metronome card that, once started, pulses a gradient circle and gives a short vibration
 * on each beat at the given bpm. The button flips isRunning, and the LaunchedEffect keyed on it
 * runs the beat loop. That loop writes count and isOn, which the UI reads to show the beat number
 * and to grow the circle. Stopping or restarting resets the counter to zero.
 */
package com.example.parkdaily.ui.components

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.parkdaily.theme.AppTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.max

@Composable
fun MetronomeView(
    bpm: Int,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val isRunning = remember { mutableStateOf(false) }
    val count = remember { mutableStateOf(0) }
    val isOn = remember { mutableStateOf(false) }
    // The result may be null, so every vibrate call below uses a safe call and is skipped when no
    // vibrator is returned.
    val vibrator = remember { ContextCompat.getSystemService(context, Vibrator::class.java) }

    // max guards against division by zero and negative tempos. For example, 100 bpm gives 600 ms,
    // and 0 bpm gives 60000 ms.
    val intervalMs = remember(bpm) { (60000.0 / max(bpm, 1)).toLong() }
    // Grows the circle to 1.25 while isOn is true. The 120 ms tween matches the 120 ms on-phase of
    // the loop.
    val scale by animateFloatAsState(
        targetValue = if (isOn.value) 1.25f else 1.0f,
        animationSpec = tween(120),
        label = "MetronomePulse"
    )

    // Read by the running loop, so a new bpm changes the tempo without a restart.
    val currentIntervalMs by rememberUpdatedState(intervalMs)
    // Keyed only on isRunning, so each toggle cancels the running loop and starts a new one.
    LaunchedEffect(isRunning.value) {
        // This branch also runs on first composition, leaving the pulse off and the count at zero
        // until the user starts the metronome.
        if (!isRunning.value) {
            isOn.value = false
            count.value = 0
            return@LaunchedEffect
        }
        count.value = 0
        while (isActive) {
            // The count starts at 1 on the first beat, so the label reads "Schlag 1".
            count.value += 1
            isOn.value = true
            // Any exception from vibrating is caught and printed, so the beat loop keeps running.
            try {
                // VibrationEffect exists only from API 26 (O); older devices take the deprecated
                // duration overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(50)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Each beat is 120 ms on, then the rest of the interval off. Above 500 bpm the second
            // delay is zero or negative and returns at once, so a beat never gets shorter than 120
            // ms.
            delay(120)
            isOn.value = false
            delay(currentIntervalMs - 120)
        }
    }

    DisposableEffect(Unit) {
        // Clears the running flag when the view leaves composition.
        onDispose { isRunning.value = false }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppTheme.colors.cardFill, RoundedCornerShape(22.dp))
            .border(BorderStroke(1.dp, AppTheme.colors.primary.copy(alpha = 0.18f)), RoundedCornerShape(22.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Metronom — $bpm BPM",
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleSmall
        )

        Box(
            modifier = Modifier
                .size(56.dp)
                .scale(scale)
                .background(
                    brush = Brush.linearGradient(listOf(AppTheme.colors.primary, AppTheme.colors.secondary)),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {}

        Text(
            text = if (isRunning.value) "Schlag ${count.value}" else "Für gleichmäßigen Gang",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.60f),
            style = MaterialTheme.typography.bodyMedium
        )

        // The same click starts and stops the metronome, and the label and variant follow
        // isRunning.
        BigButton(
            text = if (isRunning.value) "Stopp" else "Metronom starten",
            onClick = { isRunning.value = !isRunning.value },
            modifier = Modifier.fillMaxWidth(),
            variant = if (isRunning.value) BigButtonVariant.DANGER else BigButtonVariant.PRIMARY
        )
    }
}
