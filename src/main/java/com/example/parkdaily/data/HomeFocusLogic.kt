/*
 * Pure functions that turn plain values into home-screen state: a greeting by hour, a focus kind
 * by priority, an overdue flag, relative timing text and a combined progress percentage. Times are
 * epoch milliseconds and default to the current clock, so callers may pass fixed instants instead.
 */
package com.example.parkdaily.data

import java.util.Calendar
import kotlin.math.abs

/** Reine Logik für die Startseite. */
object HomeFocusLogic {

    /** „Guten Morgen / Tag / Abend", optional mit Vornamen. */
    fun greeting(firstName: String? = null, nowMillis: Long = System.currentTimeMillis()): String {
        val calendar = Calendar.getInstance().apply { timeInMillis = nowMillis }
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // The hour is read in the device's default time zone; 04:00 still gives "Guten Abend".
        val base = when (hour) {
            in 5..11 -> "Guten Morgen"
            in 12..17 -> "Guten Tag"
            else -> "Guten Abend"
        }
        // A blank name trims to empty, so no trailing comma is added.
        val name = firstName?.trim().orEmpty()
        return if (name.isNotEmpty()) "$base, $name" else base
    }

    fun focusKind(
        hasOpenMedication: Boolean,
        checkInDone: Boolean,
        hasOpenExercise: Boolean,
    ): HomeFocusKind = when {
        // Priority order: an open medication wins even before the check-in, and an exercise is
        // considered only once the check-in is done.
        hasOpenMedication -> HomeFocusKind.MEDICATION
        !checkInDone -> HomeFocusKind.CHECK_IN
        hasOpenExercise -> HomeFocusKind.EXERCISE
        else -> HomeFocusKind.ALL_CLEAR
    }

    /**
     * A missed status is overdue at any time; otherwise a dose scheduled even 1 ms before now
     * counts as overdue.
     */
    fun isIntakeOverdue(statusMissed: Boolean, scheduledAt: Long, now: Long = System.currentTimeMillis()): Boolean =
        statusMissed || scheduledAt < now

    /** Relativer Zeitstempel in Minuten für Medikationskarten. */
    fun relativeIntakeTiming(scheduledAt: Long, now: Long = System.currentTimeMillis()): String {
        // For example, 100 s ahead is 1.67, which rounds to 2 and gives "in 2 Min."; 20 s behind
        // rounds to 0 and gives "jetzt".
        val diffMin = kotlin.math.round((scheduledAt - now) / 60000.0).toInt()
        return when {
            diffMin > 0 -> "in $diffMin Min."
            diffMin == 0 -> "jetzt"
            else -> "vor ${abs(diffMin)} Min."
        }
    }

    /**
     * Zusammengesetzter Tages-Fortschritt 0-100 aus drei Teilen:
     * heutiger Check-in, Übungsfortschritt und Tagesziel Schritte.
     * Jeder Teil zählt mit gleichem Gewicht (1/3) und ist auf 1,0 gedeckelt.
     */
    fun dayProgressPercent(
        checkInDone: Boolean,
        exercisesDone: Int,
        exercisesTotal: Int,
        steps: Int,
        stepGoal: Int,
    ): Int {
        val checkInPart = if (checkInDone) 1.0 else 0.0
        // A total of zero makes this part 0 and avoids dividing by zero.
        val exercisePart = if (exercisesTotal > 0) {
            minOf(exercisesDone.toDouble() / exercisesTotal, 1.0)
        } else {
            0.0
        }
        val stepsPart = if (stepGoal > 0) minOf(steps.toDouble() / stepGoal, 1.0) else 0.0
        // Check-in done, 1 of 2 exercises and 9000 of 6000 steps give (1 + 0.5 + 1.0) / 3 × 100 =
        // 83.3, which rounds to 83.
        return kotlin.math.round((checkInPart + exercisePart + stepsPart) / 3.0 * 100).toInt()
    }
}
