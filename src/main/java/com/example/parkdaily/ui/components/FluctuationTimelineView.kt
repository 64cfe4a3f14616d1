/*
 * Draws a per-day ON/OFF/dyskinesia timeline as a composable: state logs are filtered to the
 * requested days, grouped by date key and rendered newest first, one row per day. Each row pairs a
 * formatted date label with a Canvas that places medication-intake ticks and severity-sized state
 * circles along a 24-hour baseline, plus a spoken summary for accessibility. A shared hour axis
 * and a legend follow the rows. The private helpers supply colour, label and horizontal position,
 * so the Canvas and the legend stay consistent.
 */
package com.example.parkdaily.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.parkdaily.data.FluctuationLog
import com.example.parkdaily.data.FluctuationState
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.theme.ParkDailyColors

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The legend reuses this mapping, so marker colours and legend dots always match.
 */
private fun stateColor(colors: ParkDailyColors, state: FluctuationState): Color = when (state) {
    FluctuationState.ON -> colors.success
    FluctuationState.OFF -> colors.accent
    FluctuationState.DYSKINESIA -> colors.danger
}

private fun stateLabel(state: FluctuationState): String = when (state) {
    FluctuationState.ON -> "ON"
    FluctuationState.OFF -> "OFF"
    FluctuationState.DYSKINESIA -> "Dyskinesie"
}

/** Time-of-day as a fraction of the day [0..1] for horizontal placement on the timeline. */
private fun hourFraction(timestamp: Long): Float {
    // Reads the timestamp in the device's default time zone, so a log's position follows local
    // wall-clock time.
    val cal = Calendar.getInstance().apply { timeInMillis = timestamp }
    // Seconds are dropped. For example, 13:30 gives 810 minutes, and 810 / 1440 = 0.5625 of the
    // width. The maximum, 23:59, stays just below 1.
    val minutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    return (minutes / (24f * 60f)).coerceIn(0f, 1f)
}

/**
 * Fluctuation timeline: one row per day, with the ON / OFF / dyskinesia logs drawn as
 * coloured markers along a 24-hour axis, in addition to an accessible text summary.
 * Shows the most recent days first. [dayKeys] are "yyyy-MM-dd" strings for the rows to show.
 */
@Composable
fun FluctuationTimelineView(
    dayKeys: List<String>,
    fluctuations: List<FluctuationLog>,
    dosesByDay: Map<String, List<Long>> = emptyMap(),
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    val onBackground = MaterialTheme.colorScheme.onBackground
    // Keeps only logs whose dateKey is in dayKeys. Because "yyyy-MM-dd" sorts lexicographically in
    // date order, sorting the keys descending puts the newest day first. A requested day with no
    // logs gets no row, even if it has doses. The result is recomputed only when either input
    // changes.
    val byDay = remember(dayKeys, fluctuations) {
        val keys = dayKeys.toSet()
        fluctuations.filter { it.dateKey in keys }.groupBy { it.dateKey }
            .toList().sortedByDescending { it.first }
    }
    // With nothing to show, only the hint text is rendered, and the early return also skips the
    // axis and the legend.
    if (byDay.isEmpty()) {
        Text(
            "Noch keine ON/OFF-Einträge im Zeitraum. Erfasse dein Befinden über „Befinden eintragen\u201c.",
            modifier = modifier,
            color = onBackground.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // Converts a stored "yyyy-MM-dd" key into the short German "dd.MM." row label. Both formatters
    // are remembered so they are not rebuilt on each recomposition.
    val dayFormat = remember { SimpleDateFormat("dd.MM.", Locale.GERMANY) }
    val keyFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        byDay.forEach { (dateKey, logs) ->
            val dayDoses = dosesByDay[dateKey].orEmpty()
            val dayLabel = remember(dateKey) {
                // If parsing throws, or returns null and the `!!` throws, runCatching falls back
                // to showing the raw key.
                runCatching { dayFormat.format(keyFormat.parse(dateKey)!!) }.getOrDefault(dateKey)
            }
            // Builds a spoken summary such as "<label>: 2× ON, 1× OFF, 3× Einnahme". States with
            // zero logs are omitted, and the dose part is appended only when the day has intakes.
            val rowDesc = remember(logs, dayDoses) {
                "$dayLabel: " + FluctuationState.entries.mapNotNull { st ->
                    val n = logs.count { it.state == st }
                    if (n > 0) "$n× ${stateLabel(st)}" else null
                }.joinToString(", ").ifEmpty { "keine Einträge" } +
                    if (dayDoses.isNotEmpty()) ", ${dayDoses.size}× Einnahme" else ""
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = false) { contentDescription = rowDesc },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 48.dp width must match the Spacer in the hour-axis row so the "0"…"24"
                // labels sit under the canvases.
                Text(
                    dayLabel,
                    modifier = Modifier.width(48.dp),
                    color = onBackground.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelSmall,
                )
                Canvas(modifier = Modifier
                    .weight(1f)
                    .height(30.dp)) {
                    // The baseline sits at 62% of the 30.dp height, about 18.6.dp down. This
                    // leaves room for dose ticks, which reach 14.dp above it.
                    val y = size.height * 0.62f
                    // Faint baseline across the whole day.
                    drawLine(
                        color = colors.hairline.copy(alpha = 0.9f),
                        start = Offset(0f, y), end = Offset(size.width, y),
                        strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round,
                    )
                    // Medication intakes: a small "take" tick on top of the baseline,
                    // so doses read alongside the ON/OFF phases.
                    dayDoses.forEach { t ->
                        val xT = (hourFraction(t) * size.width).coerceIn(0f, size.width)
                        // Each tick is a downward-pointing triangle. Its tip is 2.dp above the
                        // baseline, and its base is 7.dp wide, 14.dp above the baseline.
                        val h = 3.5.dp.toPx()
                        val top = y - 14.dp.toPx()
                        val tick = Path().apply {
                            moveTo(xT, y - 2.dp.toPx())
                            lineTo(xT - h, top); lineTo(xT + h, top); close()
                        }
                        drawPath(tick, color = colors.primary.copy(alpha = 0.85f))
                    }
                    // State logs: marker at the day's time on the baseline, sized by severity.
                    logs.forEach { log ->
                        val x = (hourFraction(log.timestamp) * size.width).coerceIn(0f, size.width)
                        // Severity is clamped to 0..5, so the radius ranges from 3.5.dp to 3.5 +
                        // 0.9 × 5 = 8.0.dp. Circles are drawn after the ticks and in list order,
                        // so later logs cover earlier ones at the same time.
                        val r = (3.5f + 0.9f * log.severity.coerceIn(0, 5)).dp.toPx()
                        drawCircle(stateColor(colors, log.state), radius = r, center = Offset(x, y))
                    }
                }
            }
        }
        // Hour axis shared across all rows (aligned under the timelines).
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Spacer(Modifier.width(48.dp)) // label column width
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.SpaceBetween) {
                // SpaceBetween pins "0" to the left edge and "24" to the right edge. The middle
                // labels only approximate the 0.25, 0.5 and 0.75 positions, because they are not
                // centred on those fractions.
                listOf("0", "6", "12", "18", "24").forEach { h ->
                    Text(h, color = onBackground.copy(alpha = 0.4f), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // Legend.
        Row(
            modifier = Modifier.padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The intake legend entry depends on the whole map being non-empty, not on the shown
            // days having doses.
            if (dosesByDay.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Canvas(modifier = Modifier.size(10.dp)) {
                        val tri = Path().apply {
                            // Draws the same downward triangle as the timeline ticks, scaled to
                            // the 10.dp box.
                            moveTo(size.width / 2f, size.height); lineTo(0f, 0f); lineTo(size.width, 0f); close()
                        }
                        drawPath(tri, color = colors.primary.copy(alpha = 0.85f))
                    }
                    Text("Einnahme", color = onBackground.copy(alpha = 0.75f), style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium))
                }
            }
            // Every state gets a legend entry, whether or not it appears in the shown rows.
            FluctuationState.entries.forEach { st ->
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Canvas(modifier = Modifier.size(10.dp)) {
                        drawCircle(stateColor(colors, st), radius = size.minDimension / 2f)
                    }
                    Text(stateLabel(st), color = onBackground.copy(alpha = 0.75f), style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium))
                }
            }
        }
    }
}
