/*
 * Schedules daily medication reminder alarms and one-off snooze alarms through AlarmManager; each
 * alarm sends an ACTION_REMIND broadcast to NotificationReceiver with the medication details as
 * extras. reschedule first cancels every alarm whose request code the previous run saved in
 * SharedPreferences. It then sets one daily repeating alarm per valid HH:mm time and saves the new
 * codes, so daily alarms must be set through it to keep that stored set accurate. Request codes
 * are derived from the medication id and time, with an offset for snoozes, and cancelSnooze reuses
 * them as notification ids. The object also builds a prefilled caregiver SMS intent and checks
 * whether a meal falls within an hour of a dose time.
 */
package com.example.parkdaily.data

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.util.Calendar

/**
 * Zentrale Logik für die Medikamenten-Erinnerungen.
 */
object NotificationService {

    const val CHANNEL_ID = "MED_INTAKE_CHANNEL"
    const val CATEGORY_MED = "MED_INTAKE"
    const val ACTION_TAKE = "com.example.parkdaily.ACTION_TAKE"
    /**
     * Every alarm intent built here uses this action, and cancellation depends on it, because
     * PendingIntent matching compares action and component but ignores extras.
     */
    const val ACTION_REMIND = "com.example.parkdaily.ACTION_REMIND"
    const val ACTION_SNOOZE = "com.example.parkdaily.ACTION_SNOOZE"

    /** Minuten bis zur Caregiver-SMS-Eskalation. */
    const val CAREGIVER_ESCALATION_MINUTES = 60

    /**
     * This preferences file and key hold the request codes of the alarms set by the last
     * reschedule, so later runs can cancel them even after a process restart.
     */
    private const val PREFS = "parkdaily_notifications"
    private const val KEY_SCHEDULED_CODES = "scheduled_request_codes"

    /**
     * Legt den NotificationChannel an (ab Android 8).
     */
    fun createNotificationChannel(context: Context) {
        // Notification channels exist only from API 26, and older versions need no setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val name = "Medikamenten-Erinnerungen"
        val descriptionText = "Erinnerungen für die regelmäßige Einnahme von Parkinson-Medikamenten"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
            enableVibration(true)
        }
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not duplicate it, so calling this on
        // every reschedule is harmless.
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * (Neu-)Plant alle Medikamenten-Wecker.
     * Entfernt zuerst alle zuvor geplanten PendingIntents, bevor neue gesetzt werden.
     */
    fun reschedule(context: Context, medications: List<MedicationItem>) {
        // The channel must exist before the first alarm fires and posts a notification.
        createNotificationChannel(context)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Alte Geister-Alarme beseitigen
        cancelAllScheduled(context, alarmManager)

        // Only codes that were actually scheduled end up here, so the next run cancels exactly
        // these alarms.
        val newCodes = mutableSetOf<Int>()

        medications.forEach { med ->
            med.times.forEach { time ->
                val parts = time.split(":").mapNotNull(String::toIntOrNull)
                // "08:30" parses to [8, 30]; "8.30" or "8:3x" leave fewer than two numbers, and
                // that time is skipped without an alarm.
                if (parts.size != 2) return@forEach

                val requestCode = scheduleRequestCode(med.id, time)
                newCodes += requestCode

                val intent = Intent(context, NotificationReceiver::class.java).apply {
                    action = ACTION_REMIND
                    putExtra("medicationId", med.id)
                    putExtra("originalTime", time)
                    putExtra("name", med.name)
                    putExtra("dose", med.dose)
                    putExtra("isLevodopa", med.isLevodopa)
                    putExtra("isRotigotinePatch", med.isRotigotinePatch)
                }

                // The target is today at HH:mm. For example, at 20:00 a time of "08:00" is already
                // past, so the first trigger moves to tomorrow 08:00.
                val targetCal = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, parts[0])
                    set(Calendar.MINUTE, parts[1])
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                    // Wenn die Zeit heute schon vorbei ist: Morgen starten
                    if (timeInMillis <= System.currentTimeMillis()) {
                        add(Calendar.DAY_OF_YEAR, 1)
                    }
                }

                // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same code gets its
                // extras refreshed, for example after a name or dose change.
                val schedulePendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Inexact repeating lets the system shift delivery, so reminders may arrive
                // somewhat after the set minute.
                alarmManager.setInexactRepeating(
                    AlarmManager.RTC_WAKEUP,
                    targetCal.timeInMillis,
                    AlarmManager.INTERVAL_DAY,
                    schedulePendingIntent
                )
            }
        }

        // This overwrites the set that cancelAllScheduled cleared just before.
        saveScheduledCodes(context, newCodes)
    }

    /**
     * Legt einen Snooze-Alarm [minutes] Minuten ab jetzt in die Zukunft.
     */
    fun snooze(
        context: Context,
        medicationId: String,
        originalTime: String,
        medName: String,
        dose: String,
        minutes: Int,
        isLevodopa: Boolean,
        isRotigotinePatch: Boolean
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The snooze alarm uses the same receiver and action as the daily alarm but a different
        // request code, so neither replaces the other; isSnooze lets the receiver tell them apart.
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            action = ACTION_REMIND
            putExtra("medicationId", medicationId)
            putExtra("originalTime", originalTime)
            putExtra("name", medName) // <-- Der Name wird ins Intent geschrieben
            putExtra("dose", dose)
            putExtra("isLevodopa", isLevodopa)
            putExtra("isRotigotinePatch", isRotigotinePatch)
            putExtra("isSnooze", true)
        }

        // There is one snooze slot per medication and time pair. Snoozing again reuses the same
        // PendingIntent, and the new alarm replaces the earlier one.
        val requestCode = snoozeRequestCode(medicationId, originalTime)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The product is computed in Long: 10 minutes gives 600000 ms.
        val triggerAt = System.currentTimeMillis() + minutes * 60L * 1000L

        try {
            // Setting exact alarms throws SecurityException when the app lacks permission for
            // exact alarms.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        } catch (_: SecurityException) {
            // Ohne Berechtigung für exakte Alarme: ungenauer Alarm, der auch im Doze-Mode auslöst.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        }
    }

    /** Bricht den Snooze-Alarm ab und entfernt die zugehörigen Benachrichtigungen. */
    fun cancelSnooze(context: Context, medicationId: String, originalTime: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // This carries only some of the snooze extras, yet it still matches the snooze
        // PendingIntent, because matching ignores extras.
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            action = ACTION_REMIND
            putExtra("medicationId", medicationId)
            putExtra("originalTime", originalTime)
        }
        val requestCode = snoozeRequestCode(medicationId, originalTime)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        // FLAG_NO_CREATE returns null when no snooze is pending, so there is nothing to cancel.
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }

        // UI-Cleanup
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This removes the notifications posted under the snooze id and the schedule id for this
        // pair.
        notificationManager.cancel(requestCode)
        notificationManager.cancel(scheduleRequestCode(medicationId, originalTime))
    }

    /**
     * Int addition wraps on overflow; clearing the sign bit keeps the code non-negative without
     * folding every negative sum onto one shared code.
     */
    fun scheduleRequestCode(medicationId: String, originalTime: String): Int =
        (medicationId.hashCode() + originalTime.hashCode()) and Int.MAX_VALUE

    /**
     * The +10000 offset separates the snooze code from the schedule code of the same pair; the
     * sign bit is masked the same way.
     */
    private fun snoozeRequestCode(medicationId: String, originalTime: String): Int =
        (medicationId.hashCode() + originalTime.hashCode() + 10_000) and Int.MAX_VALUE

    private fun cancelAllScheduled(context: Context, alarmManager: AlarmManager) {
        // A bare intent with only the action is enough, because each stored code is matched
        // together with the same component and action.
        loadScheduledCodes(context).forEach { code ->
            val intent = Intent(context, NotificationReceiver::class.java).apply {
                action = ACTION_REMIND
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                code,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent)
                pendingIntent.cancel()
            }
        }
        // The stored set is cleared once the loop finishes, whether or not a code still had a live
        // PendingIntent.
        saveScheduledCodes(context, emptySet())
    }

    private fun loadScheduledCodes(context: Context): Set<Int> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Entries that do not parse as Int are dropped, not reported.
        val raw = prefs.getStringSet(KEY_SCHEDULED_CODES, emptySet()).orEmpty()
        return raw.mapNotNull(String::toIntOrNull).toSet()
    }

    private fun saveScheduledCodes(context: Context, codes: Set<Int>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putStringSet(KEY_SCHEDULED_CODES, codes.map(Int::toString).toSet()).apply()
    }

    /**
     * Baut einen PendingIntent, der die SMS-App mit einer vorbereiteten Nachricht an den
     * Caregiver öffnet. Der Nutzer sieht den Text und sendet ihn selbst ab.
     *
     * Gibt NULL zurück, wenn kein Caregiver-Kontakt bzw. keine Nummer hinterlegt ist.
     */
    fun caregiverSmsPendingIntent(
        context: Context,
        requestCode: Int,
        profile: UserProfile,
        medName: String,
        minutesOverdue: Int
    ): PendingIntent? {
        if (!profile.hasCaregiverContact) return null
        // Without a caregiver contact or phone number, no intent is built and the caller gets
        // null.
        val phone = profile.caregiverPhone ?: return null
        // A blank name counts as missing and yields the greeting "Hallo, ".
        val caregiverName = profile.caregiverName?.takeIf(String::isNotBlank)
        val greeting = if (caregiverName == null) "Hallo, " else "Hallo $caregiverName, "
        val body = "${greeting}ich habe meine Einnahme von $medName seit $minutesOverdue Minuten noch nicht bestätigt. " +
            "Kannst du kurz nachfragen, ob alles in Ordnung ist? (automatisch vorbereitet von ParkDaily)"

        // ACTION_SENDTO with the smsto scheme opens an SMS app addressed to the phone number, and
        // the sms_body extra prefills the text.
        val smsUri = Uri.parse("smsto:$phone")
        val intent = Intent(Intent.ACTION_SENDTO, smsUri).apply {
            putExtra("sms_body", body)
        }
        // FLAG_UPDATE_CURRENT refreshes the body, for example a new minute count, when the same
        // requestCode is reused.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Prüft grob, ob eine Protein-Mahlzeit höchstens 60 Minuten von einer Levodopa-Einnahme entfernt liegt.
     */
    fun proteinWarning(medTimes: List<String>, mealTime: String): String? {
        // The first medication time within 60 minutes either way wins. A meal at "12:30" with a
        // dose at "12:00" gives diff 30 and a warning. Comparison stays within one day, so "23:50"
        // and "00:10" give 1420.
        val mealMinutes = parseMinutes(mealTime) ?: return null
        for (time in medTimes) {
            val medMinutes = parseMinutes(time) ?: continue
            val diff = kotlin.math.abs(mealMinutes - medMinutes)
            if (diff <= 60) {
                return "Achtung: Proteinreiche Mahlzeit um $mealTime liegt nur $diff Min. von Levodopa ($time) entfernt."
            }
        }
        return null
    }

    /**
     * "08:15" gives 8*60+15 = 495; strings without exactly two numeric parts give null.
     */
    private fun parseMinutes(time: String): Int? {
        val parts = time.split(":").mapNotNull(String::toIntOrNull)
        if (parts.size != 2) return null
        return parts[0] * 60 + parts[1]
    }
}
