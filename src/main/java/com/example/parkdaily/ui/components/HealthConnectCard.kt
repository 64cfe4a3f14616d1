/*
 * Shows a card that checks whether Health Connect is present and permitted, then reads today's
 * steps, last night's sleep and today's average heart rate, saves them and displays them. A
 * four-value state picks which body the card renders. A one-time effect sets the first real state,
 * and the permission launcher later moves it to Connected or NeedsPermission. Both paths share
 * loadAll, which writes non-null readings to the store on the IO dispatcher and then fills the
 * three shown values, falling back to today's stored values.
 */
package com.example.parkdaily.ui.components

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.HealthConnectService
import com.example.parkdaily.theme.AppTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checking holds only until the launched effect decides; nothing in this composable leaves
 * Unavailable once it is set.
 */
private enum class HcState { Checking, Unavailable, NeedsPermission, Connected }

/**
 * "Aktivität" card. Pulls step / sleep / heart-rate values from Health
 * Connect when the user grants permission.
 *
 * When permission is missing, renders a connect prompt. Tapping it triggers a permissions
 * dialog launched via the activity result contract. [onConnected] gets the steps read once connected.
 */
@Composable
fun HealthConnectCard(store: DataStore, modifier: Modifier = Modifier, onConnected: (steps: Long?) -> Unit = {}) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as Checking, so the first frame shows the checking message rather than a prompt.
    var state by remember { mutableStateOf(HcState.Checking) }
    var steps by remember { mutableStateOf<Long?>(null) }
    var sleepMinutes by remember { mutableStateOf<Long?>(null) }
    var avgHeartRate by remember { mutableStateOf<Long?>(null) }
    val muted = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
    // The same day key is used both for writing readings and for reading fallbacks back, so saved
    // and shown values always refer to the same day.
    val today = DailyPlanService.todayKey()

    // Reads Health Connect, stores what it returns and falls back to stored values where it returns nothing.
    suspend fun loadAll() {
        // The three reads run one after another; each may return null independently of the others.
        val s = HealthConnectService.readTodaySteps(ctx)
        val sl = HealthConnectService.readLastNightSleepMinutes(ctx)
        val hr = HealthConnectService.readTodayAvgHeartRate(ctx)
        withContext(Dispatchers.IO) {
            // Only non-null readings are stored, so a null read never overwrites a value already
            // saved for today.
            s?.let { store.setSteps(today, it) }
            sl?.let { store.setSleepMinutes(today, it) }
            hr?.let { store.setHeartRate(today, it) }
        }
        // If s is null, the count stored earlier for today is shown instead; if that is also null,
        // the card shows a dash.
        steps = s ?: store.steps(today)
        sleepMinutes = sl ?: store.allSleepMinutes()[today]
        avgHeartRate = hr ?: store.allHeartRates()[today]
        // Passes the fresh reading s, not the fallback, so the caller gets null whenever the read
        // returned nothing, even while a stored value is displayed.
        onConnected(s)
    }

    val launcher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        if (granted.containsAll(HealthConnectService.permissions)) {
            // State becomes Connected before loading finishes, so the metrics show dashes until
            // loadAll fills them.
            state = HcState.Connected
            scope.launch { loadAll() }
        } else {
            state = HcState.NeedsPermission
        }
    }

    // Keyed on Unit, so it runs once when the card enters composition and does not rerun after a
    // grant; the launcher callback therefore has to load the data itself.
    LaunchedEffect(Unit) {
        if (!HealthConnectService.isAvailable(ctx)) {
            state = HcState.Unavailable; return@LaunchedEffect
        }
        if (!HealthConnectService.hasPermissions(ctx)) {
            state = HcState.NeedsPermission
        } else {
            // Here loading finishes before the state changes, so the checking text stays until the
            // values are ready.
            loadAll()
            state = HcState.Connected
        }
    }

    ParkDailyCard(modifier = modifier) {
        SectionHeader(title = "Aktivität", subtitle = "Health Connect")
        Spacer(Modifier.height(12.dp))

        when (state) {
            HcState.Checking -> {
                Text("Prüfe Health Connect …",
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium)
            }

            HcState.Unavailable -> {
                Text(
                    "Health Connect ist auf diesem Gerät nicht verfügbar. " +
                        "Über die Health-Connect-App lassen sich Schritte automatisch übernehmen.",
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                BigButton(
                    text = "Health Connect im Play Store",
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(
                            "market://details?id=com.google.android.apps.healthdata"))
                        runCatching { ctx.startActivity(intent) }
                    },
                    variant = BigButtonVariant.SECONDARY,
                    enabled = true,
                )
            }

            HcState.NeedsPermission -> {
                Text(
                    "Verbinde Health Connect, um deine Schritte hier zu sehen und in den Arztbericht aufzunehmen.",
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                BigButton(
                    text = "Mit Health Connect verbinden",
                    onClick = {
                        launcher.launch(HealthConnectService.permissions)
                    },
                    variant = BigButtonVariant.SECONDARY,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = true,
                )
            }

            HcState.Connected -> {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    HcMetric(
                        label = "Schritte",
                        value = steps?.toString() ?: "–",
                        tint = AppTheme.colors.primary,
                    )
                    HcMetric(
                        label = "Schlaf",
                        value = sleepMinutes?.let {
                            // Splits total minutes into hours and minutes, for example 452 becomes
                            // 7h 32m.
                            val h = it / 60; val m = it % 60; "${h}h ${m}m"
                        } ?: "–",
                        tint = AppTheme.colors.secondary,
                    )
                    HcMetric(
                        label = "Puls Ø",
                        value = avgHeartRate?.let { "$it bpm" } ?: "–",
                        tint = AppTheme.colors.danger,
                    )
                }
            }
        }
    }
}

@Composable
private fun HcMetric(label: String, value: String, tint: Color) {
    Column {
        Text(label,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelSmall)
        Text(value, style = MaterialTheme.typography.titleLarge.copy(
            color = tint, fontSize = 22.sp, fontWeight = FontWeight.Bold))
    }
}
