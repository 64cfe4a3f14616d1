/*
 * Checks ScoringService rules directly against a DataStore on the application context, with no UI.
 * The tests write day logs and intakes, then compare the results of calculate, streak and history
 * with hand-worked numbers.
 */
package com.example.parkdaily.progress

import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.ScoreBreakdown
import com.example.parkdaily.data.ScoringService
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the Progress screen shows: the score's parts, the streak and the day history. */
@RunWith(RobolectricTestRunner::class)
class ProgressRulesTest {
    private val store = DataStore(ApplicationProvider.getApplicationContext())

    private fun daysAgo(n: Int) = DailyPlanService.todayKey(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -n) }.timeInMillis)

    @Test fun scoreAddsCappedExercisesNutritionPunctualMedicationsAndCheckIn() {
        // A fixed past date keeps this day apart from today, which history recalculates.
        val day = "2024-03-01"
        store.updateLog(day) {
            it.completedBlocks = listOf("morning", "noon", "evening"); it.balanceBlockDone = true
            it.nutritionTipRead = true; it.waterMl = store.waterGoalMl
        }
        val med = MedicationItem(id = "m", name = "Madopar", dose = "125 mg", times = listOf("07:00", "11:00", "15:00", "19:00"), isLevodopa = true, drugClass = MedDrugClass.levodopa)
        store.scheduleIntakes(day, listOf(med))
        // Three doses on time, one an hour late: 3 × 7.5 + 3.75 = 26.25 points.
        store.intakes(day).forEachIndexed { i, dose ->
            store.snoozeIntake(dose.id, if (i == 3) -60 else 0)
            // snoozeIntake moves the dose to now plus the given minutes, as the tab's ten-minute
            // snooze shows. So 0 makes the take at once punctual, and −60 makes it an hour late;
            // the 26.25 points are shown as 26.
            store.markIntakeTaken(dose.id, null)
        }
        // Four blocks stay at 40; tip and water give 10 of 20; no check-in.
        assertEquals(ScoreBreakdown(total = 76, exercises = 40, nutrition = 10, medications = 26, checkin = 0), ScoringService.calculate(day, store))
        // A day without planned doses gets the full medication part.
        assertEquals(ScoreBreakdown(total = 30, medications = 30), ScoringService.calculate("2024-03-02", store))
    }

    /**
     * Day 1's 60 counts, so the threshold is inclusive, and day 3's 59 ends the count before day
     * 4. Today's 20 neither counts nor breaks the run; raising today to 60 adds it, giving 3.
     */
    @Test fun streakCountsDaysWithSixtyPointsBackToTheFirstGapAndTodayBelowSixtyDoesNotBreakIt() {
        store.updateLog(DailyPlanService.todayKey()) { it.score = 20 }
        store.updateLog(daysAgo(1)) { it.score = 60 }
        store.updateLog(daysAgo(2)) { it.score = 80 }
        store.updateLog(daysAgo(3)) { it.score = 59 }
        store.updateLog(daysAgo(4)) { it.score = 90 }
        assertEquals(2, ScoringService.streak(store))
        store.updateLog(DailyPlanService.todayKey()) { it.score = 60 }
        assertEquals(3, ScoringService.streak(store))
    }

    /**
     * Day 2 keeps its stored 70, while day 1 has no log and reads 0. Today is recalculated to 30,
     * the full medication part with no doses, and the last assertion shows that this is written
     * back to today's log. Two blocks on day 2 are the morning block plus the balance block.
     */
    @Test fun historyRunsOldestFirstWithTodayRecalculatedAndPastDaysAsStored() {
        store.updateLog(daysAgo(2)) { it.score = 70; it.completedBlocks = listOf("morning"); it.balanceBlockDone = true }
        val history = ScoringService.history(3, store)
        assertEquals(listOf(daysAgo(2), daysAgo(1), DailyPlanService.todayKey()), history.map { it.id })
        assertEquals(listOf(70, 0, 30), history.map { it.score })
        assertEquals(listOf(2, 0, 0), history.map { it.exerciseBlocks })
        assertEquals(30, store.existingLog(DailyPlanService.todayKey())!!.score)
    }
}
