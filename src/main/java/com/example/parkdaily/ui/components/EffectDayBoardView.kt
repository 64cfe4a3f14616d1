/*
 * Shows a dialog where the user rates mobility for each hour from 6 to 22 on one of the last seven
 * days and sees the day's entries as a curve. EffectDayBoardView holds the chosen day, the
 * selected hour, a pending dyskinesia flag and a revision counter. It reads fluctuation logs and
 * dose times from vm.store by the day's key, and HourGrid and RatingPicker read per-hour values
 * the same way. Every write goes through vm.setHourlyEffect and is followed by a revision bump, so
 * each remembered store read keyed on that counter runs again. The date helpers at the end use the
 * default Calendar, so "day" means the device's local day.
 */
package com.example.parkdaily.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.parkdaily.LocalAppViewModel
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.FluctuationLog
import com.example.parkdaily.data.MobilityRating
import com.example.parkdaily.theme.AppTheme
import com.example.parkdaily.theme.ParkDailyColors
import com.example.parkdaily.ui.main.ParkDailyDialogWrapper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Im Raster angebotene Stunden. */
private val DAY_HOURS = 6..22

@Composable
fun EffectDayBoardView(onDismiss: () -> Unit) {
    val vm = LocalAppViewModel.current
    // Remembered without keys, so today stays the local midnight from when the dialog opened, even
    // if it stays open past midnight.
    val today = remember { startOfDay(System.currentTimeMillis()) }
    // Six days back plus today gives a seven-day window, the same as DayPicker's 0..6 range.
    val earliestDay = remember { addDays(today, -6) }
    var day by remember { mutableStateOf(today) }
    // Null means no hour is chosen; the picker area then shows the hint text instead of
    // RatingPicker.
    var selectedHour by remember { mutableStateOf<Int?>(null) }
    // Holds the state of the dyskinesia switch apart from the store. It is loaded when an hour is
    // tapped, cleared on delete, and sent along with the next rating tap.
    var pendingDyskinesia by remember { mutableStateOf(false) }
    // Counter bumped after every store write. The remembered reads here and in HourGrid and
    // RatingPicker list it as a key, so they reload what was just saved.
    var boardRevision by remember { mutableStateOf(0) }

    // Every store lookup in this dialog uses this key rather than the raw timestamp.
    val dateKey = remember(day) { DailyPlanService.todayKey(day) }
    val fluctuations: List<FluctuationLog> =
        remember(dateKey, boardRevision) {
            // Sorted by timestamp ascending before it goes to the curve, whatever order the store
            // returns.
            vm.store.fluctuations(dateKey).sortedBy { it.timestamp }
        }
    val doseTimes: List<Long> =
        remember(dateKey, boardRevision) {
            // Scans every intake record and keeps only takenAt values whose day key matches the
            // shown day. Records with a null takenAt are dropped.
            vm.store.intakeRecords()
                .mapNotNull { it.takenAt?.takeIf { t -> DailyPlanService.todayKey(t) == dateKey } }
        }

    // Clamps the request to the seven-day window; for example, asking for eight days ago lands on
    // earliestDay.
    fun changeDay(newDay: Long) {
        val clamped = newDay.coerceIn(earliestDay, today)
        // Tapping the chip of the day already shown returns here, so the selected hour stays.
        if (DailyPlanService.todayKey(clamped) == dateKey) return
        day = clamped
        // The selected hour belonged to the previous day, so it is cleared. Bumping the revision
        // makes the remembered store reads run again as well.
        selectedHour = null
        boardRevision += 1
    }

    ParkDailyDialogWrapper(title = "Tageswirkung", onDismiss = onDismiss) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = "Von 6 bis 22 Uhr Stunde antippen und 1–3 setzen. Nur deine Einträge füllen die Kurve.",
                style = MaterialTheme.typography.bodySmall.copy(
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    textAlign = TextAlign.Center,
                ),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                modifier = Modifier.fillMaxWidth(),
            )
            // Each chip sends its own start-of-day value, which changeDay still clamps.
            DayPicker(
                day = day,
                today = today,
                earliestDay = earliestDay,
                onSelect = { changeDay(it) },
            )
            ParkDailyCard(Modifier.fillMaxWidth()) {
                // The curve gets only the logged fluctuations and dose times of the shown day.
                MobilityCurveView(
                    entries = fluctuations,
                    doseTimes = doseTimes,
                )
            }
            // On tap, the switch state is loaded from the store so it starts from the saved
            // dyskinesia value for that hour.
            HourGrid(
                dateKey = dateKey,
                revision = boardRevision,
                selectedHour = selectedHour,
                onSelectHour = { hour ->
                    selectedHour = hour
                    pendingDyskinesia = vm.store.hourlyDyskinesia(dateKey, hour)
                },
            )
            // let returns the Unit from RatingPicker, which is not null, so the hint after ?:
            // appears only when no hour is selected.
            selectedHour?.let { hour ->
                RatingPicker(
                    hour = hour,
                    dateKey = dateKey,
                    day = day,
                    revision = boardRevision,
                    pendingDyskinesia = pendingDyskinesia,
                    onDyskinesiaChange = { newValue ->
                        pendingDyskinesia = newValue
                        val rating = vm.store.hourlyMobility(dateKey, hour)
                        if (rating != null) {
                            // Writes the new flag together with the hour's stored rating. Without
                            // a stored rating only the pending flag changes, and the next rating
                            // tap saves it.
                            vm.setHourlyEffect(hour, rating, day, newValue)
                            boardRevision++
                        }
                    },
                    onSetRating = { newRating ->
                        vm.setHourlyEffect(hour, newRating, day, pendingDyskinesia)
                        boardRevision++
                    },
                    onDelete = {
                        vm.setHourlyEffect(hour, null, day, false)
                        pendingDyskinesia = false
                        boardRevision++
                    },
                )
            } ?: Text(
                text = "Stunde antippen, dann Stufe wählen.",
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                ),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                modifier = Modifier.fillMaxWidth(),
            )
            // Explains the three colours used by the grid cells and rating buttons.
            Legend()
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Lays out one chip per day of the window in a row that can scroll sideways.
 */
@Composable
private fun DayPicker(
    day: Long,
    today: Long,
    earliestDay: Long,
    onSelect: (Long) -> Unit,
) {
    // Index 0 is today and index 6 is six days ago, so the chips run from newest to oldest.
    val days = remember(today, earliestDay) {
        (0..6).map { addDays(today, -it) }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        days.forEach { d ->
            val isSelected = DailyPlanService.todayKey(d) == DailyPlanService.todayKey(day)
            DayChip(
                label = dayLabel(d, today),
                selected = isSelected,
                onClick = { onSelect(d) },
            )
        }
    }
}

/**
 * Draws a rounded chip that is filled with the primary colour when selected and carries a hairline
 * border otherwise.
 */
@Composable
private fun DayChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(16.dp)
    // Clipping comes before the background so the fill follows the rounded corners. The border is
    // drawn afterwards with the same shape.
    val tap = Modifier
        .clip(shape)
        .background(if (selected) colors.primary else colors.cardFill)
        .then(
            Modifier.border(
                BorderStroke(1.dp, if (selected) colors.primary else colors.hairline),
                shape,
            ),
        )
    // Padding is added after tapTarget, so it lies inside the area that modifier wraps.
    Box(
        modifier = tap.tapTarget(
            role = Role.Button,
            onClickLabel = label,
            onClick = onClick,
        ).padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
            color = if (selected) Color.White else MaterialTheme.colorScheme.onBackground,
        )
    }
}

/**
 * Shows the hours of DAY_HOURS as a four-column grid of coloured cells, each with its stored
 * rating and dyskinesia flag.
 */
@Composable
private fun HourGrid(
    dateKey: String,
    revision: Int,
    selectedHour: Int?,
    onSelectHour: (Int) -> Unit,
) {
    val vm = LocalAppViewModel.current
    val colors = AppTheme.colors
    val hours = remember { DAY_HOURS.toList() }
    val columns = 4
    // Ceiling division: the 17 hours from 6 to 22 need (17 + 3) / 4 = 5 rows.
    val rows = (hours.size + columns - 1) / columns
    val cellHeight = 58.dp
    val spacing = 6.dp
    // Five rows give 5 × 58 + 4 × 6 = 314 dp. A fixed height is needed because a lazy grid inside
    // the vertically scrolling column cannot take unbounded height.
    val totalHeight = cellHeight * rows + spacing * (rows - 1)

    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier
            .fillMaxWidth()
            .height(totalHeight),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalArrangement = Arrangement.spacedBy(spacing),
    ) {
        items(hours) { hour ->
            val rating = remember(dateKey, hour, revision) { vm.store.hourlyMobility(dateKey, hour) }
            val dyskinesia = remember(dateKey, hour, revision) { vm.store.hourlyDyskinesia(dateKey, hour) }
            val isSelected = selectedHour == hour
            // A cell with no rating uses elevatedFill through ratingColor. Only the selected cell
            // gets the 2 dp primary border.
            val base = Modifier
                .heightIn(min = cellHeight)
                .clip(RoundedCornerShape(ParkDailyRadius.M))
                .background(ratingColor(colors, rating))
                .then(
                    if (isSelected) Modifier.border(
                        BorderStroke(2.dp, colors.primary),
                        RoundedCornerShape(ParkDailyRadius.M),
                    ) else Modifier,
                )
            val tap = base.tapTarget(
                role = Role.Button,
                onClickLabel = hourAccessibilityLabel(hour, rating, dyskinesia),
                onClick = { onSelectHour(hour) },
            )
            Box(modifier = tap) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    modifier = Modifier.padding(vertical = 8.dp),
                ) {
                    Text(
                        text = hour.toString(),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        ),
                        color = Color.White,
                    )
                    Text(
                        text = rating?.label ?: "bitte wählen",
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        ),
                        color = Color.White,
                    )
                    Spacer(Modifier.height(2.dp))
                    // Without dyskinesia a dimmed dash keeps the cell's layout the same height.
                    Text(
                        text = if (dyskinesia) "Überbewegungen" else "—",
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 10.sp,
                            textAlign = TextAlign.Center,
                        ),
                        color = Color.White.copy(alpha = if (dyskinesia) 1f else 0.6f),
                    )
                }
            }
        }
    }
}

/**
 * Shows rating buttons for the selected hour, a dyskinesia switch once the hour has a rating, and
 * a delete action.
 */
@Composable
private fun RatingPicker(
    hour: Int,
    dateKey: String,
    day: Long,
    revision: Int,
    pendingDyskinesia: Boolean,
    onDyskinesiaChange: (Boolean) -> Unit,
    onSetRating: (MobilityRating) -> Unit,
    onDelete: () -> Unit,
) {
    val vm = LocalAppViewModel.current
    // Reads the stored rating itself, keyed on revision, only to decide whether to show the
    // switch.
    val rating = remember(dateKey, hour, day, revision) { vm.store.hourlyMobility(dateKey, hour) }
    val colors = AppTheme.colors
    ParkDailyCard(Modifier.fillMaxWidth()) {
        Text(
            text = "Uhrzeit ${"%02d".format(Locale.US, hour)}:00 Uhr",
            style = MaterialTheme.typography.titleSmall.copy(
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Buttons run from GOOD to BAD. Each has weight 1f, so the three share the row width
            // equally.
            listOf(MobilityRating.GOOD, MobilityRating.MEDIUM, MobilityRating.BAD).forEach { r ->
                val tap = Modifier
                    .weight(1f)
                    .heightIn(min = 58.dp)
                    .clip(RoundedCornerShape(ParkDailyRadius.M))
                    .background(ratingColor(colors, r))
                    .tapTarget(
                        role = Role.Button,
                        onClickLabel = "${r.label}: ${r.description}",
                        onClick = { onSetRating(r) },
                    )
                Column(
                    modifier = tap.padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = r.value.toString(),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        ),
                        color = Color.White,
                    )
                    Text(
                        text = r.label,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        ),
                        color = Color.White,
                    )
                }
            }
        }
        // The switch appears only when the hour already has a rating, so it cannot be toggled on
        // an empty hour here.
        rating?.let {
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ParkDailyRadius.M))
                    .background(colors.elevatedFill)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = "Überbewegungen dabei",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                Switch(
                    checked = pendingDyskinesia,
                    onCheckedChange = onDyskinesiaChange,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // Delete is shown even for an empty hour. It writes a null rating with the flag set to
        // false.
        Text(
            text = "Eintrag löschen",
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            ),
            color = colors.danger,
            modifier = Modifier
                .fillMaxWidth()
                .tapTarget(role = Role.Button, onClick = onDelete),
        )
    }
}

/**
 * Lists the three rating values with their meanings in descending order.
 */
@Composable
private fun Legend() {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The colours match the mapping in ratingColor for GOOD, MEDIUM and BAD.
        LegendRow(3, "Gut — Wirkung ohne Symptome", AppTheme.colors.success)
        LegendRow(2, "Mittel — spürbar eingeschränkt", AppTheme.colors.accent)
        LegendRow(1, "Schlecht — Symptome deutlich zurück", AppTheme.colors.danger)
    }
}

/**
 * Draws one legend line: a small coloured dot followed by the value and text joined by a middle
 * dot.
 */
@Composable
private fun LegendRow(value: Int, text: String, color: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        Text(
            text = "$value · $text",
            style = MaterialTheme.typography.bodySmall.copy(
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            ),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        )
    }
}

/**
 * Gives one colour per rating. Null gives the neutral elevatedFill used for empty hours.
 */
private fun ratingColor(colors: ParkDailyColors, rating: MobilityRating?): Color = when (rating) {
    MobilityRating.GOOD -> colors.success
    MobilityRating.MEDIUM -> colors.accent
    MobilityRating.BAD -> colors.danger
    null -> colors.elevatedFill
}

/**
 * Builds the spoken cell text; for example, hour 9 with no rating and no dyskinesia gives "9 Uhr,
 * noch kein Eintrag". ", Überbewegungen" is appended when the flag is set.
 */
private fun hourAccessibilityLabel(hour: Int, rating: MobilityRating?, dyskinesia: Boolean): String {
    var text = if (rating != null) "$hour Uhr, ${rating.label}" else "$hour Uhr, noch kein Eintrag"
    if (dyskinesia) text += ", Überbewegungen"
    return text
}

/**
 * Matches by day key, so any time within today or yesterday gets the word label. Older days show
 * the two-digit day and month with trailing dots in German format.
 */
private fun dayLabel(day: Long, today: Long): String {
    return when (DailyPlanService.todayKey(day)) {
        DailyPlanService.todayKey(today) -> "Heute"
        DailyPlanService.todayKey(addDays(today, -1)) -> "Gestern"
        else -> SimpleDateFormat("dd.MM.", Locale.GERMANY).format(Date(day))
    }
}

/**
 * Sets the time to local midnight in the default time zone. The result is the base value for today
 * and the window.
 */
private fun startOfDay(millis: Long): Long {
    val c = Calendar.getInstance().apply { timeInMillis = millis }
    c[Calendar.HOUR_OF_DAY] = 0
    c[Calendar.MINUTE] = 0
    c[Calendar.SECOND] = 0
    c[Calendar.MILLISECOND] = 0
    return c.timeInMillis
}

/**
 * Calendar.add on DAY_OF_YEAR rolls over month and year boundaries and keeps the time of day
 * across daylight-saving changes, which adding fixed multiples of 24 hours would not.
 */
private fun addDays(millis: Long, days: Int): Long {
    val c = Calendar.getInstance().apply { timeInMillis = millis }
    c.add(Calendar.DAY_OF_YEAR, days)
    return c.timeInMillis
}
