/*
 * Turns a day's stored log and medication intakes into a 100-point score made of four capped parts
 * (40, 20, 30, 10), and builds streaks, history rows and labels on top of it. Only calculate
 * writes, and only for today: it first marks missed intakes, then saves the total into the log
 * that streak and history read back.
 */
package com.example.parkdaily.data

import java.util.Calendar
import kotlin.math.roundToInt

object ScoringService {

    fun calculate(dateKey: String, store: DataStore): ScoreBreakdown {
        val todayKey = DailyPlanService.todayKey()
        if (dateKey == todayKey) {
            // Runs first so that overdue intakes already carry their final status when they are
            // counted.
            store.markMissedIntakes(dateKey)
        }

        val log = store.existingLog(dateKey) ?: DailyLogItem(dateKey = dateKey)
        val intakes = store.intakes(dateKey)
        val b = ScoreBreakdown()

        // Übungen: bis 40 Punkte
        val blockCount = log.completedBlocks.size + if (log.balanceBlockDone == true) 1 else 0
        // Each block gives 13 points, and three or more blocks add 1: three blocks give exactly
        // 40, while four give 53 and are capped.
        b.exercises = minOf(40, blockCount * 13 + if (blockCount >= 3) 1 else 0)

        // Ernährung: bis 20 Punkte
        if (log.nutritionTipRead) b.nutrition += 5
        if (log.mealTimingConfirmed) b.nutrition += 10
        if (log.waterMl >= store.waterGoalMl) b.nutrition += 5

        // Medikamente: bis 30 Punkte
        if (intakes.isEmpty()) {
            // A day without scheduled intakes earns the full 30 points instead of zero.
            b.medications = 30
        } else {
            // Intakes share the 30 points equally: with three intakes on time, late and missed,
            // that gives 10 + 5 + 0 = 15.
            val per = 30.0 / intakes.size
            var pts = 0.0
            for (intake in intakes) {
                when (intake.status) {
                    MedStatus.onTime -> pts += per
                    MedStatus.late -> pts += per / 2.0
                    else -> {}
                }
            }
            b.medications = minOf(30, pts.roundToInt())
        }

        // Check-in: 10 Punkte
        if (log.checkinDone) b.checkin = 10

        b.total = minOf(100, b.exercises + b.nutrition + b.medications + b.checkin)

        if (dateKey == todayKey) {
            store.updateLog(dateKey) { it.score = b.total }
        }
        return b
    }

    fun streak(store: DataStore): Int {
        var count = 0
        val cal = Calendar.getInstance()
        val todayKey = DailyPlanService.todayKey()
        val todayLog = store.existingLog(todayKey)
        // An unfinished today below 60 doesn't break the streak, so counting then starts from
        // yesterday.
        if (todayLog == null || todayLog.score < 60) {
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        // Looks back at most 365 days, and a missing log or a score under 60 stops the count.
        for (i in 0 until 365) {
            val key = DailyPlanService.todayKey(cal.timeInMillis)
            val log = store.existingLog(key) ?: break
            if (log.score < 60) break
            count++
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        return count
    }

    fun history(days: Int, store: DataStore): List<DayProgress> {
        val result = mutableListOf<DayProgress>()
        val cal = Calendar.getInstance()
        val todayKey = DailyPlanService.todayKey()
        for (i in 0 until days) {
            val key = DailyPlanService.todayKey(cal.timeInMillis)
            val log = store.existingLog(key)
            val score = when {
                // Today is recomputed, which also saves its score; past days use their stored
                // score or 0.
                key == todayKey -> calculate(key, store).total
                else -> log?.score ?: 0
            }
            val intakes = store.intakes(key)
            val onTimeCount = intakes.count { it.status == MedStatus.onTime && it.takenAt != null }
            // Gives the percent of intakes taken on time, and a day with no intakes counts as 100.
            val punct = if (intakes.isEmpty()) 100 else (onTimeCount.toDouble() / intakes.size * 100).roundToInt()
            var blocks = log?.completedBlocks?.size ?: 0
            if (log?.balanceBlockDone == true) blocks++

            result.add(
                0,
                DayProgress(
                    id = key,
                    date = key,
                    score = score,
                    medPunctuality = punct,
                    exerciseBlocks = blocks
                )
            )
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        // The list runs oldest first because each day is inserted at the front.
        return result
    }

    fun label(score: Int): String = when {
        score >= 90 -> "Ausgezeichnet"
        score >= 75 -> "Sehr gut"
        score >= 60 -> "Gut"
        score >= 40 -> "Auf Kurs"
        score > 0 -> "Noch am Anfang"
        else -> "Der Tag beginnt"
    }
}
