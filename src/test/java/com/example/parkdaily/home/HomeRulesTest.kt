/*
 * Plain JUnit checks of the pure Home rules: the time-of-day greeting, which focus card wins, when
 * an intake counts as overdue, how the step count picks its source, and the wording of the daily
 * assessment. No Android runtime is involved. Times come from the local Calendar, and log entries
 * and intakes are built directly.
 */
package com.example.parkdaily.home

import com.example.parkdaily.data.DailyLogItem
import com.example.parkdaily.data.HomeFocusKind
import com.example.parkdaily.data.HomeFocusLogic
import com.example.parkdaily.data.KiEvaluatorService
import com.example.parkdaily.data.MedIntakeItem
import com.example.parkdaily.data.MedStatus
import com.example.parkdaily.data.StepSourceLogic
import com.example.parkdaily.data.StepSourceLogic.Source
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeRulesTest {
    /**
     * Half past the given hour today, so each greeting case sits well inside one hour.
     */
    private fun at(hour: Int): Long = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 30) }.timeInMillis

    @Test fun greetingFollowsTheTimeOfDayAndLeavesOutABlankName() {
        // The name is trimmed; 5:30 counts as morning, 12:30 as day, and both 18:30 and 4:30 as
        // evening, while a blank or null name leaves out the comma and name.
        assertEquals("Guten Morgen, Erika", HomeFocusLogic.greeting(" Erika ", at(5)))
        assertEquals("Guten Tag", HomeFocusLogic.greeting("  ", at(12)))
        assertEquals("Guten Abend", HomeFocusLogic.greeting(null, at(18)))
        assertEquals("Guten Abend", HomeFocusLogic.greeting(null, at(4)))
    }

    @Test fun focusPutsAnOpenDoseFirstThenCheckInThenExercise() {
        // In these cases a true first flag wins; otherwise a false second flag asks for the
        // check-in; after that the third flag chooses between exercise and all clear.
        assertEquals(HomeFocusKind.MEDICATION, HomeFocusLogic.focusKind(true, false, true))
        assertEquals(HomeFocusKind.CHECK_IN, HomeFocusLogic.focusKind(false, false, true))
        assertEquals(HomeFocusKind.EXERCISE, HomeFocusLogic.focusKind(false, true, true))
        assertEquals(HomeFocusKind.ALL_CLEAR, HomeFocusLogic.focusKind(false, true, false))
        // A dose due exactly now is not overdue yet; a missed one always is.
        assertFalse(HomeFocusLogic.isIntakeOverdue(false, 1_000, now = 1_000))
        assertTrue(HomeFocusLogic.isIntakeOverdue(true, 5_000, now = 1_000))
        assertEquals(67, HomeFocusLogic.dayProgressPercent(true, 1, 2, 4000, 8000))
    }

    @Test fun stepSourcePrefersHealthConnectThenSensorThenManual() {
        // Health Connect wins even over a larger sensor value; fractions are dropped (100.4 gives
        // 100, 2.5 gives 2), and a negative manual value becomes 0.
        assertEquals(StepSourceLogic.StepValue(100, Source.HEALTH_CONNECT), StepSourceLogic.resolveStepValue(100.4, 50.0, 10.0))
        assertEquals(StepSourceLogic.StepValue(2, Source.PEDOMETER), StepSourceLogic.resolveStepValue(null, 2.5, 10.0))
        assertEquals(StepSourceLogic.StepValue(0, Source.MANUAL), StepSourceLogic.resolveStepValue(null, null, -5.0))
    }

    @Test fun assessmentReadsTheCheckInSymptomsIntakesAndSleep() {
        // Builds an intake in which only the status and the taken time vary.
        val intake = { status: MedStatus, taken: Long? -> MedIntakeItem("i", "m", 0, taken, null, status, "08:00") }
        assertEquals("Nach dem Tages-Check-in erscheint hier eine kurze Einschätzung.",
            KiEvaluatorService.evaluate(DailyLogItem("d", mood = 1), emptyList()))
        // Both the missed and the pending intake count as open, giving the number 2 in the text.
        val low = KiEvaluatorService.evaluate(DailyLogItem("d", checkinDone = true, mood = 2, rigor = 5, tremor = 3, sleepQuality = 2),
            listOf(intake(MedStatus.missed, null), intake(MedStatus.pending, null)))
        assertTrue(low, "belastet" in low && "spürbar erhöht" in low && "2 Medikamenten-Einnahme(n) sind noch offen." in low && "Schlaf" in low)
        // A high mood, low rigor and one on-time intake that was taken give the positive wording.
        val good = KiEvaluatorService.evaluate(DailyLogItem("d", checkinDone = true, mood = 5, rigor = 1), listOf(intake(MedStatus.onTime, 1L)))
        assertTrue(good, "positiv" in good && "eher niedrig" in good && "erledigt" in good)
        // A check-in with no scores and one late intake without a taken time yields only the
        // neutral sentence.
        assertEquals("Check-in ist erfasst. Behalte deinen gewohnten Rhythmus bei Bewegung und Medikamenten.",
            KiEvaluatorService.evaluate(DailyLogItem("d", checkinDone = true), listOf(intake(MedStatus.late, null))))
    }
}
