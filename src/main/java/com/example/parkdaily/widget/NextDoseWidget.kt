/*
 * Renders a home-screen widget showing the open medication intake nearest to the current time,
 * plus today's step count against the step goal. provideGlance reads all data from DataStore once,
 * then composes the layout from those captured values, so each render is a snapshot of that
 * moment. Tapping the background opens MainActivity, and the green button runs TakeNextDoseAction
 * with the shown intake's id. refreshAll re-renders every placed instance, and TakeNextDoseAction
 * calls it after confirming a dose.
 */
package com.example.parkdaily.widget

import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.example.parkdaily.MainActivity
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.MedStatus
import com.example.parkdaily.data.MedicationItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val HeroBgColor = Color(0xFF144D44)
private val SubtitleColor = Color(0xFFB2D4CE)
/**
 * Internal rather than private, so it is visible outside this file within the module; here it
 * colours the confirm button.
 */
internal val ActionGreenColor = Color(0xFF2B8058)
private val DangerColor = Color(0xFFF2736B)

class NextDoseWidget : GlanceAppWidget() {
    // Everything is read before provideContent, so the composition below only uses these local
    // values and performs no storage access itself.
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val dataStore = DataStore(context)
        val todayKey = DailyPlanService.todayKey()
        // This runs before intakes(todayKey) is read, so the lookup below sees whatever this call
        // stores for today's key.
        dataStore.scheduleIntakes(todayKey, dataStore.medications())
        // Captured once, so the nearest-intake choice and the overdue check use the same instant.
        // For example, with open intakes at 08:00 (missed) and 12:00 (pending) and now at 10:30,
        // the 12:00 intake is 1.5 h away and the 08:00 one is 2.5 h away, so 12:00 is shown and is
        // not overdue.
        val now = System.currentTimeMillis()
        // Open intake whose scheduled time is closest to now
        val next = dataStore.intakes(todayKey)
            .filter { it.takenAt == null && (it.status == MedStatus.pending || it.status == MedStatus.missed) }
            .minByOrNull { kotlin.math.abs(it.scheduledAt - now) }
        val med = next?.let { target -> dataStore.medications().firstOrNull { it.id == target.medicationId } }
        // A pending intake whose time has passed also counts: one scheduled at 08:00 is overdue at
        // 08:05. This is false when nothing is open.
        val isOverdue = next?.let { it.status == MedStatus.missed || it.scheduledAt < now } ?: false
        // The time is formatted in the JVM default time zone as a 24-hour clock. It is null only
        // when next is null, and that branch never shows it.
        val timeLabel = next?.let { SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(it.scheduledAt)) }
        // Zero is used when no steps are stored for today.
        val steps = dataStore.steps(todayKey) ?: 0L
        val goal = dataStore.getStepGoal()
        // The percentage is truncated, not rounded: 4500 of 6000 gives 75, and it can exceed 100.
        // A goal of zero or less yields 0 instead of dividing by zero.
        val pct = if (goal > 0) ((steps.toFloat() / goal) * 100).toInt() else 0

        provideContent {
            Column(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(HeroBgColor)
                    .padding(14.dp)
                    .clickable(actionStartActivity(Intent(context, MainActivity::class.java))),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The header has three states: nothing open, overdue (shown in the danger colour),
                // or upcoming.
                Text(
                    if (next == null) "Als Nächstes: Alles erledigt"
                    else if (isOverdue) "Medikament überfällig"
                    else "Als Nächstes",
                    style = TextStyle(
                        color = ColorProvider(if (isOverdue) DangerColor else SubtitleColor),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                Spacer(GlanceModifier.height(4.dp))
                if (next == null) {
                    Text(
                        "Alle Einnahmen für den Moment bestätigt",
                        style = TextStyle(
                            color = ColorProvider(Color.White),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                } else {
                    Text(
                        "${med?.name ?: "Medikament"} · $timeLabel",
                        style = TextStyle(
                            color = ColorProvider(Color.White),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1
                    )
                    Spacer(GlanceModifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The callback is handed the id of the intake shown, so it confirms that
                        // one even if time has passed since the last render.
                        Box(
                            modifier = GlanceModifier
                                .background(ActionGreenColor)
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                                .clickable(actionRunCallback<TakeNextDoseAction>(actionParametersOf(TakeNextDoseAction.INTAKE_ID to next.id))),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "✓ Jetzt einnehmen",
                                style = TextStyle(
                                    color = ColorProvider(Color.White),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                        }
                    }
                }
                Spacer(GlanceModifier.height(10.dp))
                Row(
                    modifier = GlanceModifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "🏃 $steps / $goal Schritte ($pct%)",
                        style = TextStyle(
                            color = ColorProvider(SubtitleColor),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }
    }

    companion object {
        /**
         * updateAll re-runs provideGlance for every placed widget of this class. Because the
         * function suspends, it must be called from a coroutine.
         */
        suspend fun refreshAll(context: Context) {
            NextDoseWidget().updateAll(context)
        }
    }
}
