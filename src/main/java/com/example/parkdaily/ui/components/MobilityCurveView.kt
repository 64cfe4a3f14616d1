/*
 * Draws one day's mobility readings as a 6 to 22 o'clock chart, or shows a hint text instead when
 * no reading of the day falls in that window. MobilityCurveView filters and sorts the entries,
 * builds a screen-reader summary, then lays out a y-axis label column, a Canvas plot, hour labels
 * and a legend. The Canvas uses the DrawScope helpers in a fixed order: grid, faint comparison
 * curves, dose ticks, then today's curve on top. All helpers share one mapping: hourFractionOf for
 * x and yPosition for y.
 */
package com.example.parkdaily.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.parkdaily.data.FluctuationLog
import com.example.parkdaily.data.MobilityRating
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.theme.ParkDailyColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private const val DAY_START_HOUR = 6
private const val DAY_END_HOUR = 22
/**
 * The window spans 16 hours, so DAY_MINUTES is 960, the divisor that maps a time of day to 0..1
 * across the plot width.
 */
private const val DAY_MINUTES = (DAY_END_HOUR - DAY_START_HOUR) * 60

/**
 * The observed mobility curve: one segment per recorded reading, no smoothing.
 * All readings of the day are connected in time order. Dose times appear as ticks.
 */
@Composable
fun MobilityCurveView(
    entries: List<FluctuationLog>,
    modifier: Modifier = Modifier,
    doseTimes: List<Long> = emptyList(),
    comparisonDays: List<List<FluctuationLog>> = emptyList()
) {
    val colors = AppTheme.colors
    // Keeps entries whose local hour of day lies in 6..22, whatever their date. The sort matters
    // because drawCurve joins points in list order and summary reads them in that order.
    val today = entries.filter { it.timestamp.inDayWindow() }.sortedBy { it.timestamp }

    // With nothing in the window, the hint replaces the whole chart, so comparison days and dose
    // times are not drawn either.
    if (today.isEmpty()) {
        Text(
            text = "Noch keine Einträge. Die Kurve entsteht nur aus deinen Markierungen: Stunde antippen und 1–3 setzen — nichts wird automatisch geraten.",
            modifier = modifier,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyMedium
        )
        return
    }

    // Computed once and set as the Column's contentDescription, so screen readers get the readings
    // as text rather than the drawing.
    val summaryText = summary(today)

    // The chart: mobility levels on a labelled y-axis (left column), hour
    // labels as row below the plot. The y-axis label column has the plot's
    // height, so the three levels line up with the gridlines.
    Column(
        modifier = modifier.semantics { contentDescription = summaryText },
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Chart-Zeile: Achsenbeschriftung links (Spaltenhöhe = Plothöhe, damit
        // die drei Level auf den Raster-Linien landen), Plot rechts.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // weight(1f) on each of the three boxes splits 150 dp into 50 dp rows centred at 25,
            // 75 and 125 dp. These are exactly where yPosition puts values 3, 2 and 1 on the 150
            // dp Canvas.
            Column(
                modifier = Modifier
                    .width(56.dp)
                    .height(150.dp),
                horizontalAlignment = Alignment.End
            ) {
                // Reihenfolge: oben GUT, dann MITTEL, dann SCHLECHT — entspricht
                // dem Plot, in dem die Y-Achse steigt (3 ganz oben).
                listOf(MobilityRating.GOOD, MobilityRating.MEDIUM, MobilityRating.BAD).forEach { rating ->
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = rating.label,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }

            Canvas(
                modifier = Modifier
                    .weight(1f)
                    .height(150.dp)
            ) {
                // Drawing order sets stacking: later calls paint over earlier ones, so today's
                // curve and dots stay on top of grid, comparison lines and dose ticks.
                drawGrid(colors)
                comparisonDays.forEach { dayEntries ->
                    val day = dayEntries.filter { it.timestamp.inDayWindow() }.sortedBy { it.timestamp }
                    drawCurve(day, colors, isComparison = true)
                }
                drawDoseTicks(doseTimes, colors)
                drawCurve(today, colors, isComparison = false)
            }
        }

        // X-axis hour labels aligned below the plot area (left inset + hour
        // spread over the chart width).
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Must stay equal to the 56 dp label column above, or the hour labels shift against
            // the plot.
            Spacer(Modifier.width(56.dp)) // matches the y-axis label column
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The labels are four hours apart, 240 of 960 minutes each, so SpaceBetween
                // spreads them at the same even steps the x mapping uses.
                listOf("6", "10", "14", "18", "22").forEach { hour ->
                    Text(
                        text = hour,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // Legend, only for what is drawn.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            if (doseTimes.isNotEmpty()) LegendItem(colors.primary, "Einnahme")
            // Only today's entries decide this item, since drawCurve draws dyskinesia rings only
            // for the non-comparison curve.
            if (today.any { it.hasDyskinesia }) LegendItem(colors.danger, "Überbewegungen")
            if (comparisonDays.isNotEmpty()) LegendItem(colors.primary.copy(alpha = 0.25f), "Vortage")
        }
    }
}

@Composable
private fun LegendItem(color: Color, label: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // drawCircle without radius or center fills the 10 dp box, giving a 5 dp radius dot.
        Canvas(modifier = Modifier.size(10.dp)) { drawCircle(color) }
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Each level gets a band of height/3 and the point sits in its middle. With height 150: value 1
 * gives 125, value 2 gives 75, value 3 gives 25, so higher ratings appear higher.
 */
private fun DrawScope.yPosition(value: Int): Float {
    val level = size.height / 3f
    return size.height - (value - 0.5f) * level
}

private fun DrawScope.drawGrid(colors: ParkDailyColors) {
    // The dashed lines run through the centres of the three bands, where readings of that value
    // are plotted.
    listOf(1, 2, 3).forEach { level ->
        val y = yPosition(level)
        drawLine(
            color = colors.hairline.copy(alpha = 0.7f),
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 4f))
        )
    }
}

private fun DrawScope.drawDoseTicks(doseTimes: List<Long>, colors: ParkDailyColors) {
    // Dose times outside 6..22 are dropped rather than clamped to an edge.
    doseTimes.filter { it.inDayWindow() }.forEach { timestamp ->
        val x = hourFractionOf(timestamp) * size.width
        drawLine(
            color = colors.primary.copy(alpha = 0.25f),
            start = Offset(x, 0f),
            end = Offset(x, size.height),
            strokeWidth = 1.5f
        )
        // A small triangle with its point on the bottom edge and an 8 px wide base 9 px above it
        // marks the dose below the full-height line.
        val tick = Path().apply {
            moveTo(x, size.height)
            lineTo(x - 4f, size.height - 9f)
            lineTo(x + 4f, size.height - 9f)
            close()
        }
        drawPath(tick, color = colors.primary.copy(alpha = 0.8f))
    }
}

private fun DrawScope.drawCurve(points: List<FluctuationLog>, colors: ParkDailyColors, isComparison: Boolean) {
    if (points.isEmpty()) return
    val offsets = points.map { entry ->
        Offset(hourFractionOf(entry.timestamp) * size.width, yPosition(entry.mobilityValue))
    }
    // A single reading has no segment, so only its dot is drawn.
    if (offsets.size > 1) {
        val line = Path().apply {
            moveTo(offsets.first().x, offsets.first().y)
            offsets.drop(1).forEach { lineTo(it.x, it.y) }
        }
        drawPath(
            line,
            color = if (isComparison) colors.primary.copy(alpha = 0.15f) else colors.primary,
            style = Stroke(width = if (isComparison) 1.5f else 2.5f, cap = StrokeCap.Round)
        )
    }
    // Comparison days show only the faint line; dots and dyskinesia rings belong to today's curve
    // alone.
    if (isComparison) return

    offsets.forEachIndexed { index, offset ->
        val entry = points[index]
        // The 5 px dot is coloured by rating. The 8 px stroked ring around it marks dyskinesia
        // without hiding that colour.
        drawCircle(color = mobilityColor(colors, entry.mobilityValue), radius = 5f, center = offset)
        if (entry.hasDyskinesia) {
            drawCircle(
                color = colors.danger,
                radius = 8f,
                center = offset,
                style = Stroke(width = 2f)
            )
        }
    }
}

/**
 * Any value other than 3 or 2, including 1, gets the danger colour.
 */
private fun mobilityColor(colors: ParkDailyColors, value: Int) = when (value) {
    3 -> colors.success
    2 -> colors.accent
    else -> colors.danger
}

/**
 * The check is inclusive of hour 22, so a reading at 22:45 passes even though the window ends at
 * 22:00.
 */
private fun Long.inDayWindow(): Boolean {
    val calendar = Calendar.getInstance().apply { timeInMillis = this@inDayWindow }
    val hour = calendar.get(Calendar.HOUR_OF_DAY)
    return hour in DAY_START_HOUR..DAY_END_HOUR
}

/**
 * Uses the device's default time zone through Calendar. Example: 10:30 gives 630 - 360 = 270
 * minutes, and 270 / 960 = 0.28125 of the width.
 */
private fun hourFractionOf(timestamp: Long): Float {
    val calendar = Calendar.getInstance().apply { timeInMillis = timestamp }
    val minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) - DAY_START_HOUR * 60
    // The clamp pins readings after 22:00 to the right edge. For example, 22:45 gives 1005 / 960,
    // which becomes 1.
    return (minutes.toFloat() / DAY_MINUTES).coerceIn(0f, 1f)
}

/** Screen-reader summary of the observed curve, in measured order. */
private fun summary(entries: List<FluctuationLog>): String {
    // Times are formatted in the default time zone, like the chart's x positions, so spoken times
    // match the plotted hours.
    val fmt = SimpleDateFormat("HH:mm", Locale.GERMANY)
    val items = entries.joinToString(", ") { entry ->
        val rating = MobilityRating.entries.firstOrNull { it.value == entry.mobilityValue }?.label ?: "unbekannt"
        val dysk = if (entry.hasDyskinesia) " mit Überbewegungen" else ""
        "${fmt.format(Date(entry.timestamp))} $rating$dysk"
    }
    return "Wirkung 6 bis 22 Uhr: $items"
}
