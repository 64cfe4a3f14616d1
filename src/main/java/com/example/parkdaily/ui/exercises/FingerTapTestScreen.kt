/*
 * Runs a ten-second finger-tapping count driven by a three-value state: Ready shows instructions
 * and a start button, Running shows a countdown and a tap circle, and Finished shows the count
 * with buttons to repeat or save. All values are held in remembered Compose state, so they reset
 * when the screen leaves composition. Changing `state` restarts the LaunchedEffect keyed on it,
 * and that is what starts the countdown. Saving writes the tap count under today's key through
 * `vm.store`, and the Finished view reads today's stored value back from the same map.
 */
package com.example.parkdaily.ui.exercises

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.parkdaily.R
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.TipBanner
import com.example.parkdaily.ui.components.TipBannerKind
import kotlinx.coroutines.delay

@Composable
fun FingerTapTestScreen(onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    var state by remember { mutableStateOf(TapTestState.Ready) }
    var taps by remember { mutableIntStateOf(0) }
    var remainingMs by remember { mutableLongStateOf(TEST_DURATION_MS) }
    // True after one save, which disables the Save button. It is cleared only by "Nochmal", so a
    // later run can be written again under the same day key.
    var saved by remember { mutableStateOf(false) }
    val vm = LocalAppViewModel.current

    // Keyed on `state`, so entering Running launches this loop and any later state change cancels
    // it. Reaching Finished relaunches the effect, but the `if` then does nothing.
    LaunchedEffect(state) {
        if (state == TapTestState.Running) {
            // Remaining time is computed from a fixed start timestamp rather than by summing
            // delays, so the wait that each delay adds beyond its nominal time does not build up.
            // For example, a loop pass at elapsed 10_012 gives -12, which is coerced to 0 and ends
            // the run.
            val start = System.currentTimeMillis()
            while (true) {
                val elapsed = System.currentTimeMillis() - start
                remainingMs = (TEST_DURATION_MS - elapsed).coerceAtLeast(0)
                if (remainingMs <= 0) {
                    state = TapTestState.Finished
                    break
                }
                // Redraws the countdown about every 30 ms, so the switch to Finished can come up
                // to roughly one interval after the ten seconds. The delay is also where
                // cancellation reaches the loop.
                delay(30)
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AppTheme.colors.canvasBottom)
            .safeDrawingPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            AppTextButton("Schließen", onDismiss)
        }

        Text(
            "Finger-Tapping-Test",
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
        )

        TipBanner(
            R.drawable.tabler_info_circle,
            "Nur zur eigenen Verlaufsbeobachtung — kein diagnostisches " +
                "Instrument und kein Ersatz für eine ärztliche Untersuchung.",
            TipBannerKind.INFO,
        )

        // Paired with the weighted spacer further down, it splits the leftover height equally and
        // keeps the state-specific content vertically centred between the header and the buttons.
        Spacer(Modifier.weight(1f))

        // Chooses the middle content. The second `when` below chooses the bottom actions for the
        // same state.
        when (state) {
            TapTestState.Ready -> {
                Text(
                    "Tippe $TEST_DURATION_SEC Sekunden lang so schnell wie möglich " +
                        "abwechselnd mit Daumen und Zeigefinger auf den Kreis.",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
            TapTestState.Running -> {
                // Rounds up for display. For example, 10_000 and 9_500 ms show 10 and 999 ms shows
                // 1. At 0 the state has already switched to Finished, so 0 is never shown.
                Text(
                    "${(remainingMs + 999) / 1000}",
                    style = MaterialTheme.typography.displayLarge.copy(
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    color = AppTheme.colors.primary,
                )
                Text(
                    "$taps Taps",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                )
                Spacer(Modifier.height(8.dp))
                // Each click adds one to `taps`. The circle is composed only while Running, so no
                // taps can be counted before the start or after time runs out.
                Box(
                    modifier = Modifier
                        .size(200.dp)
                        .background(AppTheme.colors.primary, CircleShape)
                        .clickable(
                            onClickLabel = "Tippen",
                            role = Role.Button,
                            onClick = { taps += 1 },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "TIPPEN",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            TapTestState.Finished -> {
                Text(
                    "$taps",
                    style = MaterialTheme.typography.displayLarge.copy(
                        fontSize = 56.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    color = AppTheme.colors.primary,
                )
                Text(
                    "Taps in $TEST_DURATION_SEC Sekunden",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                )
                // Looks up today's entry in the store's result map on each recomposition of the
                // Finished view. The line is shown only when an entry for today exists.
                val todayResult = vm.store.allFingerTapResults()[DailyPlanService.todayKey()]
                if (todayResult != null) {
                    Text(
                        "Bester Wert heute: $todayResult",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                    )
                }
            }
        }

        Spacer(Modifier.weight(1f))

        when (state) {
            TapTestState.Ready -> {
                // `taps` and `remainingMs` are reset before the switch to Running. This makes the
                // first Running frame show 10 and "0 Taps" rather than the previous run's
                // leftovers.
                BigButton(
                    "Test starten",
                    onClick = {
                        taps = 0
                        remainingMs = TEST_DURATION_MS
                        state = TapTestState.Running
                    },
                    modifier = Modifier.fillMaxWidth(),
                    variant = BigButtonVariant.PRIMARY,
                )
            }
            TapTestState.Running -> { /* tap-circle handles interaction */ }
            TapTestState.Finished -> {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Goes back to Ready without clearing `taps`. The count is zeroed only when
                    // the next test is started.
                    BigButton(
                        "Nochmal",
                        onClick = {
                            state = TapTestState.Ready
                            saved = false
                        },
                        variant = BigButtonVariant.SECONDARY,
                        modifier = Modifier.weight(1f),
                    )
                    // Records the current `taps` under today's key. The label and `enabled` both
                    // follow `saved`, so this screen writes at most once per finished run.
                    BigButton(
                        if (saved) "Gespeichert ✓" else "Speichern",
                        onClick = {
                            vm.store.recordFingerTapResult(DailyPlanService.todayKey(), taps)
                            saved = true
                        },
                        variant = BigButtonVariant.PRIMARY,
                        enabled = !saved,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Only Ready → Running (start button), Running → Finished (countdown loop) and Finished → Ready
 * ("Nochmal") are triggered by the code above.
 */
private enum class TapTestState { Ready, Running, Finished }

/**
 * Drives the countdown, while the seconds constant below is used only in displayed text. Both must
 * describe the same length, here 10_000 ms and 10 s, or the instructions will not match the actual
 * run.
 */
private const val TEST_DURATION_MS = 10_000L
private const val TEST_DURATION_SEC = 10
