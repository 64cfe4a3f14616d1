package com.example.parkdaily.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.example.parkdaily.MainActivity
import com.example.parkdaily.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persistent medication reminder in the notification bar ("Dauer-Erinnerung"): while
 * store.ongoingReminderEnabled is on and a dose of today is open, an ongoing notification shows
 * the next one with a countdown to its time; otherwise the notification is removed.
 */
object LiveActivityService {
    const val CHANNEL_ID = "ONGOING_REMINDER_CHANNEL"
    const val NOTIFICATION_ID = 7_000_001

    fun refresh(context: Context, store: DataStore) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val now = System.currentTimeMillis()
        // Same choice as the widget and the tile: the open dose nearest to now.
        val next = if (!store.ongoingReminderEnabled) null else store.intakes(DailyPlanService.todayKey())
            .filter { it.takenAt == null && (it.status == MedStatus.pending || it.status == MedStatus.missed) }
            .minByOrNull { kotlin.math.abs(it.scheduledAt - now) }
        if (next == null) {
            nm.cancel(NOTIFICATION_ID)
            return
        }
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Dauer-Erinnerung", NotificationManager.IMPORTANCE_LOW)
        )
        val med = store.medications().firstOrNull { it.id == next.medicationId }
        val late = next.status == MedStatus.missed || next.scheduledAt < now
        val time = SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(next.scheduledAt))
        val open = PendingIntent.getActivity(
            context, NOTIFICATION_ID,
            Intent(context, MainActivity::class.java).putExtra("tab", "meds").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.tabler_pill_filled)
            .setContentTitle((if (late) "Überfällig: " else "Nächste Einnahme: ") + (med?.name ?: "Medikament"))
            .setContentText("$time — ${med?.dose.orEmpty()}")
            .setWhen(next.scheduledAt)
            .setUsesChronometer(true)
            .setChronometerCountDown(!late)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
        nm.notify(NOTIFICATION_ID, notification)
    }
}
