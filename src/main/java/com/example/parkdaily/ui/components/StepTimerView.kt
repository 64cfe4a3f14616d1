/*
 * Shows a one-card countdown timer whose start, pause and restart all go through one button, and
 * vibrates briefly when the count hits zero. Three pieces of Compose state drive everything: the
 * remaining seconds, whether it is running, and whether it has finished. Both the effect and the
 * button change these. Changing the running flag relaunches the effect, which starts or cancels
 * the ticking loop.
 */
package com.example.parkdaily.ui.components

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.parkdaily.theme.AppTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Inline countdown with start/pause + "Nochmal". Fires a single vibration on zero. */
@Composable
fun StepTimerView(seconds: Int, autoStart: Boolean = false, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on seconds, so a new duration from the caller resets the countdown and the finished
    // state; pausing and resuming keep the remaining value.
    var remainingSeconds by remember(seconds) { mutableStateOf(seconds) }
    // Not keyed on seconds, so a new duration resets the count but keeps the current running or
    // paused state.
    var isRunning by remember { mutableStateOf(autoStart) }
    var finished by remember(seconds) { mutableStateOf(false) }
    // May be null on devices without a vibrator; the safe calls below then skip vibrating.
    val vibrator = remember { ContextCompat.getSystemService(context, Vibrator::class.java) }

    // Pausing flips isRunning, which cancels this coroutine mid-delay, so at most the current
    // unfinished second is lost.
    LaunchedEffect(isRunning, seconds) {
        if (!isRunning) return@LaunchedEffect
        finished = false
        // With a remaining value of 0 the loop is skipped, so starting at 0 finishes and vibrates
        // at once.
        while (isActive && remainingSeconds > 0) {
            delay(1_000)
            remainingSeconds -= 1
        }
        // A loop cut short by cancellation never gets here; one that ran to the end has reached
        // exactly zero.
        if (remainingSeconds == 0) {
            isRunning = false
            finished = true
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(300)
                }
            } catch (e: Exception) {
                // Errors from vibrating are only logged; the finished state was already set above.
                e.printStackTrace()
            }
        }
    }

    ParkDailyCard(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Timer",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.align(Alignment.Start),
            )
            // For example, 75 seconds becomes "1:15" and 9 seconds becomes "0:09".
            val display = "%d:%02d".format(remainingSeconds / 60, remainingSeconds % 60)
            Text(
                text = display,
                color = if (finished) AppTheme.colors.success else MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.displayLarge,
            )
            val label = when {
                finished -> "Nochmal"
                isRunning -> "Pause"
                else -> "Timer starten"
            }
            val onClick: () -> Unit = {
                when {
                    // isRunning is false once finished, so setting it true changes the effect key
                    // and restarts the countdown from the full duration.
                    finished -> { remainingSeconds = seconds; isRunning = true; finished = false }
                    else -> isRunning = !isRunning
                }
            }
            BigButton(
                text = label,
                onClick = onClick,
                modifier = Modifier.fillMaxWidth(),
                variant = BigButtonVariant.SECONDARY,
            )
        }
    }
}
