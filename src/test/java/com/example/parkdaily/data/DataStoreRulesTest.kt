/*
 * Checks DataStore's own rules by calling it directly, with no view model or threads. It covers
 * how intakes are scheduled per day key, how a dose moves between statuses, how the time since the
 * last dose is measured, and which orders and counts the lists keep. Doses sit on yesterday's and
 * tomorrow's keys, so one set lies wholly in the past and one wholly in the future, whatever the
 * time of the run.
 */
package com.example.parkdaily.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreRulesTest {
    private val store = DataStore(ApplicationProvider.getApplicationContext())
    /**
     * Milliseconds in a day, used to step the current time to yesterday's and tomorrow's keys.
     */
    private val day = 86_400_000L
    private val yesterday = DailyPlanService.todayKey(System.currentTimeMillis() - day)
    private val tomorrow = DailyPlanService.todayKey(System.currentTimeMillis() + day)
    private val med = MedicationItem(name = "Pramipexol", dose = "0,18 mg", times = listOf("08:00", "20:00"), isLevodopa = false, drugClass = MedDrugClass.agonist)

    /**
     * single throws unless exactly one record of that day has the time.
     */
    private fun record(key: String, time: String) = store.intakes(key).single { it.originalTime == time }

    @Test fun scheduleMakesOneRecordPerTimeOnceKeepsTakenAndDropsOnlyUntakenOfGoneTimes() {
        store.scheduleIntakes(yesterday, listOf(med))
        store.scheduleIntakes(tomorrow, listOf(med))
        // Scheduling the same day twice must not add records.
        store.scheduleIntakes(tomorrow, listOf(med))
        assertEquals(listOf("08:00", "20:00"), store.intakes(tomorrow).map { it.originalTime })
        assertTrue(store.intakes(tomorrow).all { it.status == MedStatus.pending && it.takenAt == null && it.medicationId == med.id })
        val taken = record(tomorrow, "08:00").id
        store.markIntakeTaken(taken, null)

        // With the time moved to 09:00, the taken 08:00 record stays with its id, the untaken
        // 20:00 record goes, and 09:00 is added.
        store.scheduleIntakes(tomorrow, listOf(med.copy(times = listOf("09:00"))))
        assertEquals(listOf("08:00", "09:00"), store.intakes(tomorrow).map { it.originalTime })
        assertEquals(taken, record(tomorrow, "08:00").id)
        store.scheduleIntakes(tomorrow, emptyList())
        assertEquals(listOf(taken), store.intakes(tomorrow).map { it.id })
        assertEquals(2, store.intakes(yesterday).size) // other days stay as they are
    }

    @Test fun missedTakenSnoozedAndUndoneEachChangeOneRecord() {
        store.scheduleIntakes(yesterday, listOf(med))
        store.scheduleIntakes(tomorrow, listOf(med))
        // All of yesterday's doses are past and become missed; tomorrow's are not due yet and stay
        // pending.
        store.markMissedIntakes(yesterday)
        store.markMissedIntakes(tomorrow)
        assertTrue(store.intakes(yesterday).all { it.status == MedStatus.missed })
        assertTrue(store.intakes(tomorrow).all { it.status == MedStatus.pending })

        val late = record(yesterday, "08:00")
        // Taking a missed dose marks it late and keeps the rating; taking a dose ahead of its time
        // counts as on time.
        store.markIntakeTaken(late.id, 2)
        assertEquals(MedStatus.late, record(yesterday, "08:00").status)
        assertEquals(2, record(yesterday, "08:00").onOffRating)
        assertEquals(MedStatus.missed, record(yesterday, "20:00").status)
        store.markIntakeTaken(record(tomorrow, "08:00").id, null)
        assertEquals(MedStatus.onTime, record(tomorrow, "08:00").status)

        store.undoIntakeTaken(late.id)
        // Undo restores the record as it was before the take, takenAt and rating included, only
        // with status pending instead of missed.
        assertEquals(late.copy(status = MedStatus.pending), record(yesterday, "08:00"))

        // Every other record is captured first, so the snooze can be shown to change only its
        // target.
        val before = store.intakeRecords().filter { it.originalTime != "20:00" || it.doseDateKey != yesterday }
        val now = System.currentTimeMillis()
        store.snoozeIntake(record(yesterday, "20:00").id, 10)
        val snoozed = record(yesterday, "20:00")
        assertEquals(MedStatus.pending, snoozed.status)
        // A 10-minute snooze is 600,000 ms, so scheduledAt must fall between the time before the
        // call and the time after it, each plus that amount.
        assertTrue(snoozed.scheduledAt in now + 600_000L..System.currentTimeMillis() + 600_000L)
        assertEquals(before, store.intakeRecords().filter { it.id != snoozed.id })
    }

    @Test fun minutesSinceLastDoseMeasuresFromTheLastTakenDose() {
        store.scheduleIntakes(tomorrow, listOf(med))
        assertNull(store.minutesSinceLastDose(System.currentTimeMillis()))
        store.markIntakeTaken(record(tomorrow, "08:00").id, null)
        val takenAt = record(tomorrow, "08:00").takenAt!!
        assertEquals(45, store.minutesSinceLastDose(takenAt + 45 * 60_000L))
        // A moment before the last take gives null, not a negative count.
        assertNull(store.minutesSinceLastDose(takenAt - 60_000L))
    }

    @Test fun badgesCountOnceAndOnlyTouchedDaysHaveALog() {
        assertTrue(store.awardBadge(yesterday, "BIG-Meister"))
        // The same badge on the same day is refused; on another day it counts again.
        assertFalse(store.awardBadge(yesterday, "BIG-Meister"))
        assertTrue(store.awardBadge(tomorrow, "BIG-Meister"))
        assertEquals(2, store.badges().size)

        // log gives a default item for an untouched day without storing it; only updateLog creates
        // one.
        assertEquals(DailyLogItem(yesterday), store.log(yesterday))
        assertNull(store.existingLog(yesterday))
        store.updateLog(yesterday) { it.waterMl = 300 }
        assertEquals(300, store.existingLog(yesterday)?.waterMl)
    }

    @Test fun listsKeepTheirNamedOrders() {
        store.addPatchSite("Bauch links", "rotigotin")
        // The sleep keeps the two creation times apart, since sites are listed newest first.
        Thread.sleep(5)
        store.addPatchSite("Hüfte rechts", "rotigotin")
        assertEquals(listOf("Hüfte rechts", "Bauch links"), store.allPatchSites().map { it.locationName })
        store.saveAppointment(DoctorAppointment(date = 2_000, title = "später"))
        store.saveAppointment(DoctorAppointment(date = 1_000, title = "früher"))
        assertEquals(listOf("früher", "später"), store.appointments().map { it.title })
        store.saveFreeNote(FreeNote(text = "alt", updatedAt = 1))
        store.saveFreeNote(FreeNote(text = "neu", updatedAt = 2))
        assertEquals(listOf("neu", "alt"), store.freeNotes().map { it.text })
        val old = SymptomEntry(dateKey = yesterday, text = "alt", createdAt = 1)
        store.saveSymptom(old)
        store.saveSymptom(SymptomEntry(dateKey = yesterday, text = "neu", createdAt = 2))
        // The copy keeps every field but text, so it replaces the old entry instead of adding one,
        // and its createdAt of 1 keeps it behind the entry at 2.
        store.saveSymptom(old.copy(text = "alt, ergänzt"))
        assertEquals(listOf("neu", "alt, ergänzt"), store.symptoms(yesterday).map { it.text })
        assertTrue(store.symptoms(tomorrow).isEmpty())
    }
}
