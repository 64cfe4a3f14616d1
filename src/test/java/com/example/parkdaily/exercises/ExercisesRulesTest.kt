/*
 * Checks the exercise scoring rules on the view model directly and, in a plain JUnit class, how
 * DailyPlanService picks a day plan for a calendar date. The scoring test completes blocks one
 * after another and waits for the published score after each, because the view model updates
 * asynchronously. The day-plan test builds two small plans by hand and pins the default locale so
 * week numbers follow the ISO rule, restoring it afterwards.
 */
package com.example.parkdaily.exercises

import com.example.parkdaily.data.BlockID
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.DayPlan
import com.example.parkdaily.data.ExerciseBlock
import com.example.parkdaily.data.ExerciseStep
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ExercisesRulesTest : ExercisesTestBase() {

    @Test fun blockCountsOncePerDayAndThreeBlocksGiveFortyPointsAndTheBadge() {
        // Blocks can only be completed once the content has loaded.
        waitFor { vm.isReady }
        vm.completeBlock(BlockID.morning)
        // A repeated completion is ignored: the score stays at 13 and the list holds morning once.
        vm.completeBlock(BlockID.morning)
        waitFor { vm.score.exercises == 13 }
        assertEquals(listOf(BlockID.morning), vm.completedBlocks)

        // The balance block counts like a plan block and takes the score to 26.
        vm.completeBalanceBlock()
        waitFor { vm.score.exercises == 26 }

        vm.completeBlock(BlockID.noon)
        // The third block lifts the total to exactly 40, so blocks are not worth a flat 13 each;
        // three blocks also earn the badge for today's Monday-based weekday index.
        waitFor { vm.score.exercises == 40 }
        assertEquals(3, vm.exerciseProgressCount)
        waitFor { vm.earnedBadge == DailyPlanService.badge(DailyPlanService.mondayBasedIndex()) }
    }
}

class ExerciseDayPlanTest {
    @Test fun dayPlanPicksTheWeekdayAndMarksTheFirstStepInVariantWeeks() {
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY) // ISO weeks
        try {
            // clear() resets every field first, so each time is exactly 09:00 on the given day of
            // January 2025.
            fun at(day: Int) = Calendar.getInstance().apply { clear(); set(2025, Calendar.JANUARY, day, 9, 0) }.timeInMillis
            val step = ExerciseStep("s1", "Armkreisen", "Arme kreisen.")
            val block = ExerciseBlock(BlockID.morning, "Morgen", 10, listOf(step, step.copy(id = "s2")))
            val monday = DayPlan(0, "Montag", "BIG", "Groß bewegen", "Eiweiß", listOf(block))
            // Only Monday (dayIndex 0) and Tuesday (1) have plans.
            val plans = listOf(monday, monday.copy(dayIndex = 1, weekday = "Dienstag"))

            assertEquals(monday, DailyPlanService.dayPlan(plans, at(6))) // Monday of week 2
            assertEquals("Dienstag", DailyPlanService.dayPlan(plans, at(7))?.weekday)
            assertNull(DailyPlanService.dayPlan(plans, at(12))) // Sunday: no plan
            // January 13 is the Monday of week 3: only the first step gets the variant suffix,
            // while the week-2 Monday above returned the plan unchanged.
            val variant = DailyPlanService.dayPlan(plans, at(13))!!.blocks.single().steps // week 3
            assertEquals("Arme kreisen. (Wochen-Variante: etwas langsamer.)", variant[0].description)
            assertEquals("Arme kreisen.", variant[1].description)
        } finally {
            // Restored so later tests in the same process see the original locale.
            Locale.setDefault(saved)
        }
    }
}
