/*
 * Handles the broadcasts behind medication reminder notifications. A remind broadcast posts a
 * high-priority notification whose take and snooze buttons are PendingIntents aimed back at this
 * same receiver. A take or snooze broadcast updates today's matching intake in DataStore, removes
 * the notification, and refreshes the live activity and home widget. Every path is keyed by the
 * medicationId/originalTime pair: the notification id comes from it, and the action intents use
 * that id plus 1, 2 or 3 as request codes. Take and snooze first call scheduleIntakes for today's
 * key with the current medications, then look up the record.
 */
package com.example.parkdaily.data

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.example.parkdaily.MainActivity
import com.example.parkdaily.R
import com.example.parkdaily.widget.NextDoseWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** BroadcastReceiver for inline notification actions: ACTION_REMIND (alarm), ACTION_TAKE, ACTION_SNOOZE. */
class NotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast missing the action, medicationId or originalTime is silently ignored. Name
        // and dose fall back to defaults.
        val action = intent.action ?: return
        val medicationId = intent.getStringExtra("medicationId") ?: return
        val originalTime = intent.getStringExtra("originalTime") ?: return
        val name = intent.getStringExtra("name") ?: "Medikament"
        val dose = intent.getStringExtra("dose") ?: ""
        val isLevodopa = intent.getBooleanExtra("isLevodopa", false)
        val isRotigotinePatch = intent.getBooleanExtra("isRotigotinePatch", false)

        // The TAKE and SNOOZE paths rebuild this id from the same extras to cancel the reminder.
        val notificationId = NotificationService.scheduleRequestCode(medicationId, originalTime)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // An action matching none of the three branches does nothing.
        when (action) {
            NotificationService.ACTION_TAKE -> {
                // The snooze for this dose is cancelled before the record is looked up.
                NotificationService.cancelSnooze(context, medicationId, originalTime)
                val dataStore = DataStore(context)
                val todayKey = DailyPlanService.todayKey()
                dataStore.scheduleIntakes(todayKey, dataStore.medications())
                // Only an untaken record for the same medication and slot matches. If none is
                // found, for example because the dose is already marked, nothing is written, but
                // the notification is still cancelled.
                val record = dataStore.intakes(todayKey).firstOrNull {
                    it.medicationId == medicationId && it.originalTime == originalTime && it.takenAt == null
                }
                if (record != null) dataStore.markIntakeTaken(record.id, null)
                nm.cancel(notificationId)
                LiveActivityService.refresh(context, dataStore)
                refreshWidgetAsync(context)
            }
            NotificationService.ACTION_SNOOZE -> {
                val dataStore = DataStore(context)
                val todayKey = DailyPlanService.todayKey()
                dataStore.scheduleIntakes(todayKey, dataStore.medications())
                val record = dataStore.intakes(todayKey).firstOrNull {
                    it.medicationId == medicationId && it.originalTime == originalTime && it.takenAt == null
                }
                // The stored snooze, the rescheduled reminder and the button label "In 10 Min.
                // erinnern" all use 10 minutes, so change all three together.
                if (record != null) dataStore.snoozeIntake(record.id, 10)
                // All extras are passed on so the reminder that fires again keeps the same name,
                // dose and flags.
                NotificationService.snooze(context, medicationId, originalTime, name, dose, 10, isLevodopa, isRotigotinePatch)
                nm.cancel(notificationId)
                LiveActivityService.refresh(context, dataStore)
                refreshWidgetAsync(context)
            }
            NotificationService.ACTION_REMIND -> {
                val openAppIntent = Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK is needed when starting an activity from a receiver context.
                    // CLEAR_TASK starts the app in a fresh task with the tab=meds extra.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    putExtra("tab", "meds")
                }
                // Each dose gets its own request codes, so under FLAG_UPDATE_CURRENT the
                // PendingIntents of one dose don't overwrite the extras of another dose's intents.
                val openPending = PendingIntent.getActivity(
                    context, notificationId, openAppIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )

                // Only id, time and name are sent, so on the take path dose and both flags fall
                // back to their defaults.
                val takeIntent = Intent(context, NotificationReceiver::class.java).apply {
                    this.action = NotificationService.ACTION_TAKE
                    putExtra("medicationId", medicationId)
                    putExtra("originalTime", originalTime)
                    putExtra("name", name)
                }
                val takePending = PendingIntent.getBroadcast(
                    context, notificationId + 1, takeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )

                val snoozeIntent = Intent(context, NotificationReceiver::class.java).apply {
                    this.action = NotificationService.ACTION_SNOOZE
                    putExtra("medicationId", medicationId)
                    putExtra("originalTime", originalTime)
                    putExtra("name", name)
                    putExtra("dose", dose)
                    putExtra("isLevodopa", isLevodopa)
                    putExtra("isRotigotinePatch", isRotigotinePatch)
                }
                val snoozePending = PendingIntent.getBroadcast(
                    context, notificationId + 2, snoozeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )

                val builder = NotificationCompat.Builder(context, NotificationService.CHANNEL_ID)
                    .setSmallIcon(R.drawable.tabler_pill_filled)
                    .setContentTitle("Medikament einnehmen")
                    .setContentText("$name — $dose")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(openPending)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                // Rotigotine patch reminders get no "taken" button, only snooze and possibly the
                // caregiver action.
                if (!isRotigotinePatch) {
                    builder.addAction(takePending.hashCode(), "Eingenommen", takePending)
                }
                builder.addAction(snoozePending.hashCode(), "In 10 Min. erinnern", snoozePending)

                // Caregiver SMS action — only shown when >= 60 min overdue and
                // the service provides an intent for it.
                val dataStore = DataStore(context)
                // Only today's record counts, so an untaken one left from an earlier day doesn't
                // make a punctual reminder look a day overdue.
                val record = dataStore.intakes(DailyPlanService.todayKey()).firstOrNull {
                    it.medicationId == medicationId && it.originalTime == originalTime && it.takenAt == null
                }
                // Integer minutes since the scheduled time, truncated. For example, scheduledAt
                // 5,400,000 ms ago gives 90. If no untaken record exists for today, the value is 0
                // and there is no escalation.
                val minutesOverdue = record?.let {
                    ((System.currentTimeMillis() - it.scheduledAt) / 60_000L).toInt()
                } ?: 0
                if (minutesOverdue >= NotificationService.CAREGIVER_ESCALATION_MINUTES) {
                    val caregiverPending = NotificationService.caregiverSmsPendingIntent(
                        context,
                        notificationId + 3,
                        dataStore.profile(),
                        name,
                        minutesOverdue,
                    )
                    // The caregiver button is left out when the service returns no intent.
                    if (caregiverPending != null) {
                        builder.addAction(
                            0,
                            "Angehörige informieren",
                            caregiverPending,
                        )
                    }
                }

                // Posting under the same id that take and snooze cancel replaces any earlier
                // reminder for this dose.
                nm.notify(notificationId, builder.build())
            }
        }
    }

    /**
     * goAsync keeps the broadcast alive after onReceive returns. finish sits in finally so the
     * broadcast is released even if the widget refresh throws. Each path calls this once, as
     * goAsync allows only one call per broadcast.
     */
    private fun refreshWidgetAsync(context: Context) {
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                NextDoseWidget.refreshAll(context)
            } finally {
                pending.finish()
            }
        }
    }
}
