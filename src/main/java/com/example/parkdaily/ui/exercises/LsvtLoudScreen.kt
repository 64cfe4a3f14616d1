/*
 * A Compose screen for a voice-loudness exercise. On Start it launches a background coroutine that
 * reads 16 kHz mono PCM from the microphone, turns each buffer into an RMS level in dBFS mapped to
 * 0..1, and publishes it as Compose state. The Canvas draws that level as a vertical bar against a
 * fixed target line, and text below shows elapsed time and the session's best level. The
 * isRecording flag is shared between the UI callbacks and the loop: clearing it ends the loop,
 * whose finally block releases the recorder. A new Start cancels and joins the previous job before
 * opening the microphone again.
 */
package com.example.parkdaily.ui.exercises

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.parkdaily.R
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.ui.components.AppTextButton
import com.example.parkdaily.ui.components.BigButton
import com.example.parkdaily.ui.components.BigButtonVariant
import com.example.parkdaily.ui.components.TipBanner
import com.example.parkdaily.ui.components.TipBannerKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Fraction of the bar height the user should reach. It sets both the target line and the bar
 * colour. Inverting the -45..0 dBFS mapping, 0.72 corresponds to 0.72 * 45 - 45 = -12.6 dBFS.
 */
private const val TARGET_LEVEL = 0.72f

@Composable
fun LsvtLoudScreen(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Checked only when first composed. After that it changes only through the permission
    // launcher's callback.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED,
        )
    }
    var level by remember { mutableFloatStateOf(0f) }
    var isRecording by remember { mutableStateOf(false) }
    var elapsedSec by remember { mutableIntStateOf(0) }
    var bestLevel by remember { mutableFloatStateOf(0f) }
    // Holds the last launched loop so the next Start can cancel it. It is replaced on each Start
    // and never cleared.
    var recordJob by remember { mutableStateOf<Job?>(null) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> hasPermission = granted }

    // When the screen leaves composition, clearing the flag lets a running loop exit at its next
    // check and release the microphone.
    DisposableEffect(Unit) {
        onDispose { isRecording = false }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(AppTheme.colors.canvasBottom)
            .safeDrawingPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // The flag is cleared before onDismiss, so the loop stops whatever the caller does
            // with the screen.
            AppTextButton(
                text = "Schließen",
                onClick = {
                    isRecording = false
                    onDismiss()
                },
            )
        }

        Text(
            text = "LSVT-LOUD Training",
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
        )
        Text(
            text = "Atme tief ein und sag „AAAH“ so laut und lang wie möglich. " +
                "Halte den Balken über der Ziellinie.",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodyMedium,
        )

        if (!hasPermission) {
            TipBanner(
                iconRes = R.drawable.tabler_info_circle,
                text = "Für das Lautstärke-Training wird kurzzeitig das Mikrofon verwendet — " +
                    "nichts wird gespeichert oder übertragen.",
                kind = TipBannerKind.INFO,
            )
        }

        // Reading bestLevel here in composition makes the best-value text recompose whenever the
        // loop raises it.
        val bestLevelSnapshot = bestLevel

        val hairlineColor = AppTheme.colors.hairline
        val successColor = AppTheme.colors.success
        val primaryColor = AppTheme.colors.primary
        val accentColor = AppTheme.colors.accent

        Canvas(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(vertical = 12.dp),
        ) {
            // The bar is 40% of the width and centred. For example, width 500 gives barW 200 and
            // left 150.
            val barW = size.width * 0.4f
            val left = (size.width - barW) / 2f
            val top = 0f
            val bottom = size.height

            drawRoundRect(
                color = hairlineColor,
                topLeft = Offset(left, top),
                size = Size(barW, bottom - top),
                cornerRadius = CornerRadius(16f, 16f),
            )

            // The fill grows up from the bottom. With height 600 and level 0.5, fillHeight is 300,
            // so its top sits at y = 300.
            val fillHeight = (bottom - top) * level
            drawRoundRect(
                color = if (level >= TARGET_LEVEL) successColor else primaryColor,
                topLeft = Offset(left, bottom - fillHeight),
                size = Size(barW, fillHeight),
                cornerRadius = CornerRadius(16f, 16f),
            )

            // Measured from the bottom. With height 600, targetY = 600 - 600 * 0.72 = 168. The
            // line sticks out 12 px past each side of the bar.
            val targetY = bottom - (bottom - top) * TARGET_LEVEL
            drawLine(
                color = accentColor,
                start = Offset(left - 12f, targetY),
                end = Offset(left + barW + 12f, targetY),
                strokeWidth = 6f,
                cap = StrokeCap.Round,
            )
        }

        // Formats minutes and zero-padded seconds, so 75 seconds shows as "1:15".
        Text(
            text = "%d:%02d".format(elapsedSec / 60, elapsedSec % 60),
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        // Truncated to a whole percent, so 0.728 shows as 72%.
        Text(
            text = "Bestwert dieser Sitzung: ${(bestLevelSnapshot * 100).toInt()}%",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelSmall,
        )

        BigButton(
            text = if (isRecording) "Beenden" else "Starten",
            onClick = {
                if (isRecording) {
                    // Stop only clears the flag. The loop notices it, leaves, and releases the
                    // recorder in its finally block.
                    isRecording = false
                    return@BigButton
                }
                if (!hasPermission) {
                    // Only asks for permission. After granting, the user has to press Start again,
                    // because this branch returns without recording.
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    return@BigButton
                }
                isRecording = true
                elapsedSec = 0
                bestLevel = 0f
                val previous = recordJob
                recordJob = scope.launch(Dispatchers.Default) {
                    // A loop from an earlier session ends and releases the microphone first, so
                    // only one loop records and counts time.
                    previous?.cancelAndJoin()
                    // getMinBufferSize returns a negative error code when it fails. The 2048-byte
                    // floor keeps the buffer size positive and never smaller than that.
                    val sampleRate = 16000
                    val minBuf = maxOf(
                        AudioRecord.getMinBufferSize(
                            sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                        ),
                        2048,
                    )
                    // A SecurityException, for example when permission was revoked, resets the
                    // button and ends the job without recording.
                    val recorder = try {
                        AudioRecord(
                            MediaRecorder.AudioSource.MIC,
                            sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            minBuf,
                        )
                    } catch (e: SecurityException) {
                        isRecording = false
                        return@launch
                    }
                    // A recorder that failed to initialise is released right away, and the UI goes
                    // back to the idle state.
                    if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                        isRecording = false
                        recorder.release()
                        return@launch
                    }
                    // minBuf is in bytes and each 16-bit sample takes two. So 2048 bytes gives
                    // 1024 samples, about 64 ms of audio at 16 kHz.
                    val buf = ShortArray(minBuf / 2)
                    recorder.startRecording()
                    val startMs = System.currentTimeMillis()
                    try {
                        // isRecording is the stop signal shared with the UI. Stop, Close and
                        // dispose all clear it, and the loop notices after the current read and
                        // delay; a new Start cancels the loop instead.
                        while (isActive && isRecording) {
                            // read blocks until samples arrive. A zero or negative result (an
                            // error code) skips the level update for this pass.
                            val read = recorder.read(buf, 0, buf.size)
                            if (read > 0) {
                                var sum = 0.0
                                for (i in 0 until read) {
                                    val s = buf[i].toDouble()
                                    sum += s * s
                                }
                                // RMS of the samples just read. For example, rms 1000 gives 20 *
                                // log10(1000 / 32767) ≈ -30.3 dBFS, which maps to norm ≈ 0.33. A
                                // full-scale rms of 32767 gives 0 dBFS, which maps to 1.
                                val rms = sqrt(sum / read)
                                // RMS at or below 1 is treated as -60 dBFS, which avoids log10 of
                                // zero and clamps to 0 after mapping.
                                val db = if (rms > 1.0) 20 * log10(rms / Short.MAX_VALUE.toDouble()) else -60.0
                                // Map -45..0 dBFS onto 0..1
                                val norm = ((db + 45.0) / 45.0).toFloat().coerceIn(0f, 1f)
                                // Written from Dispatchers.Default into snapshot state, which the
                                // Canvas reads when it next draws.
                                level = norm
                                // bestLevel only rises during a session; Start resets it to zero.
                                if (norm > bestLevel) bestLevel = norm
                            }
                            // Elapsed time comes from the wall clock, so time spent blocked in read
                            // is counted too.
                            delay(50)
                            // Integer division truncates, so 1999 ms shows as 1 second.
                            elapsedSec = ((System.currentTimeMillis() - startMs) / 1000).toInt()
                        }
                    } finally {
                        // Runs on normal exit and on cancellation alike, so the microphone is
                        // stopped and released and the bar drops back to empty either way.
                        recorder.stop()
                        recorder.release()
                        level = 0f
                    }
                }
            },
            variant = if (isRecording) BigButtonVariant.DANGER else BigButtonVariant.PRIMARY,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
