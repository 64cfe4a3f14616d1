/*
 * Picks the current day's exercise plan and nutrition entry from loaded lists using the device
 * calendar, and also offers badge names, a rotating index and a date key. dayPlan and nutritionDay
 * match entries on a Monday-based weekday index. dayPlan also checks week-of-year parity and, in
 * odd weeks, returns a changed copy. All times are epoch milliseconds, defaulting to now, read in
 * the default time zone.
 */
package com.example.parkdaily.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DailyPlanService {
    // Map Calendar.DAY_OF_WEEK (1=Sunday..7=Saturday) to our dayIndex (0=Monday..6=Sunday)
    fun mondayBasedIndex(time: Long = System.currentTimeMillis()): Int {
        val cal = Calendar.getInstance().apply { timeInMillis = time }
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        return (dow + 5) % 7 // 2 (Mon)->0, 3 (Tue)->1, ..., 7 (Sat)->5, 1 (Sun)->6
    }

    /**
     * WEEK_OF_YEAR follows the default locale's week rules; a week 53 followed by week 1 gives two
     * odd weeks in a row.
     */
    fun weekVariant(time: Long = System.currentTimeMillis()): Int {
        val cal = Calendar.getInstance().apply { timeInMillis = time }
        return cal.get(Calendar.WEEK_OF_YEAR) % 2
    }

    fun dayPlan(plans: List<DayPlan>, time: Long = System.currentTimeMillis()): DayPlan? {
        val idx = mondayBasedIndex(time)
        // With duplicate dayIndex values the first match wins; with no match the result is null.
        val base = plans.firstOrNull { it.dayIndex == idx } ?: return null
        if (weekVariant(time) == 1) {
            // variant weeks: append a note to the first step of each block
            val tweakedBlocks = base.blocks.map { ex ->
                val newSteps = ex.steps.mapIndexed { i, s -> if (i == 0) s.copy(description = s.description + " (Wochen-Variante: etwas langsamer.)") else s }
                ex.copy(steps = newSteps)
            }
            return base.copy(blocks = tweakedBlocks)
        }
        return base
    }

    fun nutritionDay(days: List<NutritionDay>, time: Long = System.currentTimeMillis()): NutritionDay? {
        val idx = mondayBasedIndex(time)
        return days.firstOrNull { it.dayIndex == idx }
    }

    fun badge(dayIndex: Int): String? = when (dayIndex) {
        0 -> "BIG-Meister"
        1 -> "Kraft-Champion"
        2 -> "Balance-Meister"
        3 -> "Koordinations-Profi"
        4 -> "Gang-Trainer"
        5 -> "Flexibilitäts-Star"
        6 -> "Stimmen-Kraft"
        else -> null
    }

    fun dayIndex(count: Int, time: Long = System.currentTimeMillis()): Int {
        // This guard avoids a division by zero. Example: DAY_OF_YEAR 45 with count 7 gives 3. Dec
        // 31 (365) and Jan 1 (1) both give 1.
        if (count <= 0) return 0
        val cal = Calendar.getInstance().apply { timeInMillis = time }
        val doy = cal.get(Calendar.DAY_OF_YEAR)
        return doy % count
    }

    fun todayKey(time: Long = System.currentTimeMillis()): String {
        // Locale.US keeps the digits ASCII. The default time zone makes the key match the local
        // calendar day.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return sdf.format(Date(time))
    }
}
