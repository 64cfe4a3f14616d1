/*
 * Builds the Compose cards for the home screen: a profile card, a movement card with a step ring,
 * a rhythm card for medication and appointment status, a row of quick links and a daily assessment
 * card. None of the composables holds state. Each derives its labels, colors and progress values
 * from its parameters at composition and reports taps only through the callbacks it receives. The
 * profile card combines profileLevel, profileStatus and isNightScene. The rhythm card draws both
 * of its entries through the private RhythmRow.
 */
package com.example.parkdaily.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.parkdaily.R
import com.example.parkdaily.data.DoctorAppointment
import com.example.parkdaily.data.KiEvaluatorService
import com.example.parkdaily.data.MotivationService
import com.example.parkdaily.data.StepSourceLogic
import com.example.parkdaily.theme.AppTheme

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 1-5, ein Level pro 20 Punkte. */
private fun profileLevel(score: Int): Int = minOf(5, maxOf(1, maxOf(0, score) / 20 + 1))

/**
 * A streak of 3 or more overrides any score, so score 95 with streak 4 gives "4 Tage im Rhythmus".
 * Otherwise the first matching score band wins, and anything below 40, including negative scores,
 * falls to "Neustart".
 */
private fun profileStatus(score: Int, streak: Int): String = when {
    streak >= 3 -> "$streak Tage im Rhythmus"
    score >= 90 -> "Ausgezeichnet"
    score >= 75 -> "Sehr gut"
    score >= 60 -> "Gut"
    score >= 40 -> "Auf Kurs"
    else -> "Neustart"
}

/** Nachtszene ab 17 Uhr und vor 6 Uhr. */
private fun isNightScene(): Boolean {
    // Reads the hour (0-23) from the device's default time zone at the moment of the call.
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // For example, 17:00 through 5:59 counts as night and 6:00 through 16:59 as day.
    return hour >= 17 || hour < 6
}

/** Profil-Karte: Avatar, Name/Level mit Fortschritt und Streak. */
@Composable
fun HomeProfileCard(
    firstName: String?,
    avatar: ImageBitmap?,
    score: Int,
    streak: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // Evaluated once per composition with no timer, so the scene switches only when something else
    // makes the card recompose.
    val night = isNightScene()
    val shape = RoundedCornerShape(ParkDailyRadius.L)
    // Worked example: score 45 with streak 1 gives level 45/20+1 = 3 and status "Auf Kurs", so
    // levelDetail becomes "Level 3 · Auf Kurs".
    val status = profileStatus(score, streak)
    val level = profileLevel(score)
    // The bar shows the raw score out of 100, not progress within the current level. Scores above
    // 100 show a full bar and negative scores an empty one.
    val progress = score.coerceIn(0, 100)
    // Matches on the label text, so renaming "Neustart" in profileStatus would make the detail
    // line show the status again.
    val levelDetail = if (status == "Neustart") "Level $level" else "Level $level · $status"
    // Over the night image all text is white with falling alpha per level, while daytime uses the
    // theme's onBackground color.
    val titleColor = if (night) Color.White else MaterialTheme.colorScheme.onBackground
    val secondaryColor = if (night) Color.White.copy(alpha = 0.78f)
    else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)
    val tertiaryColor = if (night) Color.White.copy(alpha = 0.55f)
    else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f)
    // The scrim darkens the night image and lightens the day image so the text stays readable.
    // Brush.linearGradient with no start or end runs diagonally from the top-left corner.
    val scrim = if (night)
        listOf(Color.Black.copy(alpha = 0.45f), Color.Black.copy(alpha = 0.22f), Color.Black.copy(alpha = 0.12f))
    else
        listOf(Color.White.copy(alpha = 0.62f), Color.White.copy(alpha = 0.28f), Color.Black.copy(alpha = 0.08f))
    // Clip comes before background and clickable so the image, the scrim and the ripple all follow
    // the rounded shape. The Button role tells accessibility services the whole card is one tap
    // target.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 172.dp)
            .clip(shape)
            .background(colors.cardFill)
            .border(1.dp, colors.hairline, shape)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button },
    ) {
        // Decorative backdrop with no content description, cropped to fill whatever height the
        // content gives the card (at least 172dp).
        Image(
            painterResource(if (night) R.drawable.night_meadow_stars else R.drawable.sunny_morning_meadow),
            null,
            Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // Box draws its children in order, so the scrim lies over the image and under the text
        // row.
        Box(Modifier.matchParentSize().background(Brush.linearGradient(scrim)))
        Row(
            Modifier.align(Alignment.CenterStart).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar and the placeholder circle are both 56dp, so the layout does not shift
            // when an avatar appears.
            if (avatar != null) {
                Image(
                    avatar, null,
                    Modifier.size(56.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    Modifier.size(56.dp).background(
                        if (night) Color.White.copy(alpha = 0.16f) else colors.primary.copy(alpha = 0.14f),
                        CircleShape,
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painterResource(R.drawable.tabler_user),
                        null,
                        Modifier.size(26.dp),
                        tint = if (night) Color.White.copy(alpha = 0.92f) else colors.primary,
                    )
                }
            }
            // Takes all width left between the avatar and the streak column, which lets the
            // progress bar stretch with the card.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "DEIN PROFIL",
                    color = tertiaryColor,
                    style = MaterialTheme.typography.labelSmall,
                )
                // A blank or whitespace-only name counts as missing. In that case the level line
                // moves up into the title style.
                val name = firstName?.trim()?.takeIf { it.isNotEmpty() }
                if (name != null) {
                    Text(
                        name,
                        color = titleColor,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        levelDetail,
                        color = secondaryColor,
                        style = MaterialTheme.typography.titleSmall,
                    )
                } else {
                    Text(
                        levelDetail,
                        color = titleColor,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                // With score 45 the bar reads 45 / 100f = 0.45. The lambda form reads the value at
                // draw time.
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp).clip(CircleShape),
                    color = if (night) Color.White.copy(alpha = 0.9f) else colors.primary,
                    trackColor = if (night) Color.White.copy(alpha = 0.25f) else colors.primary.copy(alpha = 0.12f),
                )
            }
            // Flame icon with the raw streak count underneath, shown even when the streak is 0.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    painterResource(R.drawable.tabler_flame_filled),
                    null,
                    Modifier.size(20.dp),
                    tint = colors.accent,
                )
                Text(
                    "$streak",
                    color = titleColor,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Decorative chevron hinting that the card opens more detail.
            Text("›", color = tertiaryColor, style = MaterialTheme.typography.titleMedium)
        }

    }
}

/**
 * Step summary card whose ring, headline and encouragement all derive from steps against goal. The
 * whole card forwards taps to onTap.
 */
@Composable
fun HomeMovementCard(
    steps: Int,
    goal: Int,
    source: StepSourceLogic.Source,
    offerHealthConnect: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // A goal of 0 or less yields 0 instead of dividing by zero. Otherwise 4500 of 6000 gives 0.75,
    // and values over the goal clamp to 1.
    val progress = if (goal > 0) (steps.toFloat() / goal).coerceIn(0f, 1f) else 0f
    // Never negative; 7000 steps against a 6000 goal gives 0.
    val remaining = (goal - steps).coerceAtLeast(0)
    // Order matters: the Health Connect offer overrides everything. The goal > 0 check means a
    // goal of 0 with 0 steps reads "Bereit für Bewegung" rather than "Ziel erreicht".
    val headline = when {
        offerHealthConnect -> "Bewegung heute"
        steps >= goal && goal > 0 -> "Ziel erreicht"
        steps == 0 -> "Bereit für Bewegung"
        else -> "Weiter in Bewegung"
    }
    // Uses the same order as the headline. The final else is reached only when the goal is 0 or
    // less and steps are non-zero, because every other combination is caught earlier.
    val encouragement = when {
        offerHealthConnect -> "Health Connect verbinden — dann zählen Schritte automatisch. Bewegung ist eines der stärksten Mittel bei Parkinson."
        steps >= goal && goal > 0 -> MotivationService.message(MotivationService.Theme.MOVEMENT)
        steps == 0 -> "Schon ein kurzer Spaziergang zählt. Regelmäßige Bewegung kann Steifheit und Stimmung spürbar verbessern."
        // For example, 4500 steps against 6000 gives "Noch 1500 bis zum Tagesziel".
        remaining > 0 -> "Noch $remaining bis zum Tagesziel. Jede Einheit zählt — lieber oft und kurz als gar nicht."
        else -> MotivationService.message(MotivationService.Theme.MOVEMENT)
    }
    // The semantics block gives screen readers steps, goal and source in one phrase, replacing the
    // visual pieces' separate reading.
    ParkDailyCard(
        modifier
            .fillMaxWidth()
            .clickable(onClick = onTap)
            .semantics {
                role = Role.Button
                contentDescription = "Bewegung $steps von $goal Schritten, Quelle ${source.label}"
            },
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Bewegung", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The source label is drawn as a pill: the background comes before padding so the tint
            // covers the padded area.
            Text(
                source.label,
                modifier = Modifier
                    .background(colors.primary.copy(alpha = 0.12f), RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = colors.primary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(120.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    // Each arc is inset by half the stroke width so the thick stroke's outer edge
                    // touches the 120dp canvas bounds instead of being cut off.
                    val stroke = 14.dp.toPx()
                    // The full-circle track starts at -90°, which is the 12 o'clock position.
                    drawArc(colors.primary.copy(alpha = 0.12f), -90f, 360f, false, topLeft = Offset(stroke / 2, stroke / 2), size = Size(size.width - stroke, size.height - stroke), style = Stroke(stroke, cap = StrokeCap.Round))
                    // The progress arc sweeps clockwise from the top; progress 0.75 gives 270°.
                    drawArc(colors.ringGreen, -90f, 360f * progress, false, topLeft = Offset(stroke / 2, stroke / 2), size = Size(size.width - stroke, size.height - stroke), style = Stroke(stroke, cap = StrokeCap.Round))
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("$steps", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    // Without a positive goal the caption shows the unit instead of "von 0".
                    Text(if (goal > 0) "von $goal" else "Schritte", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f), style = MaterialTheme.typography.labelSmall)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(headline, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Text(encouragement, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f), style = MaterialTheme.typography.bodyMedium, lineHeight = 20.sp)
            }
        }

    }
}

/**
 * Two-row card for medications and the next appointment, each row forwarding taps to its own
 * callback.
 */
@Composable
fun HomeRhythmCard(
    openMedicationCount: Int,
    hasMedications: Boolean,
    appointment: DoctorAppointment?,
    openQuestionCount: Int,
    onMedicationsTap: () -> Unit,
    onAppointmentTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    // The hasMedications check comes first, so a count of 0 reads "Alles erledigt" only when
    // medications exist.
    val medDetail = when {
        !hasMedications -> "Keine geplant"
        openMedicationCount == 0 -> "Alles erledigt"
        else -> "$openMedicationCount offen"
    }
    // Created on every composition. It formats as two-digit day, month and year, then 24-hour
    // time, in the device's default time zone.
    val dateFmt = SimpleDateFormat("dd.MM.yy HH:mm", Locale.GERMANY)
    ParkDailyCard(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Dein Rhythmus", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Fixed text that matches the two RhythmRow entries below.
            Text("2 Bereiche", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f), style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(8.dp))
        RhythmRow(R.drawable.tabler_pill_filled, colors.accent, "MEDIKAMENTE", medDetail, null, onMedicationsTap)
        // The inset 54dp = 40dp icon circle + 14dp row spacing, so the divider starts under the
        // text column.
        HorizontalDivider(Modifier.padding(start = 54.dp))
        // Passes appointment.date to Date(Long), which treats it as milliseconds since the epoch.
        val apptDetail = if (appointment != null) dateFmt.format(Date(appointment.date)) else "Kein Termin geplant"
        // The accent subtitle appears only when at least one question is open.
        RhythmRow(R.drawable.tabler_pencil, colors.primary, "TERMIN", apptDetail, if (openQuestionCount > 0) "$openQuestionCount Frage(n) vorbereitet" else null, onAppointmentTap)

    }
}

/**
 * Because subtitle has a default but comes before onClick, a caller must either pass all six
 * arguments in order or name onClick.
 */
@Composable
private fun RhythmRow(
    iconRes: Int,
    tint: Color,
    title: String,
    detail: String,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    // The whole row is the tap target. Padding comes after clickable so the touch area and ripple
    // include the vertical padding.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).background(tint.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(painterResource(iconRes), null, Modifier.size(18.dp), tint = tint)
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f))
            Text(detail, fontWeight = FontWeight.SemiBold)
            // Omitted entirely when null, so rows without a subtitle are shorter.
            if (subtitle != null) Text(subtitle, color = AppTheme.colors.accent, style = MaterialTheme.typography.labelSmall)
        }
        Text("›", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.35f))
    }
}

/**
 * Three equal-width pill buttons, each wired to one navigation callback.
 */
@Composable
fun HomeQuickLinks(
    onProgress: () -> Unit,
    onExercises: () -> Unit,
    onLearn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each Triple is destructured into label, icon and callback. weight(1f) splits the row
        // width evenly among them.
        listOf(
            Triple("Verlauf", R.drawable.tabler_chart_line, onProgress),
            Triple("Übungen", R.drawable.tabler_walk, onExercises),
            Triple("Wissen", R.drawable.tabler_info_circle, onLearn),
        ).forEach { (label, icon, onClick) ->
            Row(
                Modifier
                    .weight(1f)
                    .border(1.dp, colors.hairline, RoundedCornerShape(50))
                    .background(colors.cardFill, RoundedCornerShape(50))
                    .clickable(onClick = onClick)
                    .padding(vertical = 12.dp, horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Icon(painterResource(icon), null, Modifier.size(16.dp), tint = colors.primary)
                Spacer(Modifier.width(6.dp))
                // A single line keeps all pills the same height on narrow screens.
                Text(label, style = MaterialTheme.typography.labelLarge, maxLines = 1)
            }
        }
    }
}

/**
 * Shows a given assessment text under a heading, followed by the fixed disclaimer from
 * KiEvaluatorService.
 */
@Composable
fun KiTagesEinschaetzungCard(
    text: String,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Tageseinschätzung", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // The label sits outside the card, between the heading and the text.
        Text("KI (offline)", color = colors.primary, style = MaterialTheme.typography.labelSmall)
        ParkDailyCard(Modifier.fillMaxWidth()) {
            Text(text, style = MaterialTheme.typography.bodyMedium, lineHeight = 22.sp)
            Spacer(Modifier.height(8.dp))
            // Always shown under the text, whatever text is passed in.
            Text(
                KiEvaluatorService.MEDICAL_DISCLAIMER,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelSmall,
            )

        }
    }
}
