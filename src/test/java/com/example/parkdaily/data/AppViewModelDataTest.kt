/*
 * Drives AppViewModel's data jobs against a real DataStore, and checks what reaches storage and
 * what comes back after a restart. The view model works on IO and publishes on Main, so every call
 * is followed by until, which keeps running the main looper until a condition over the view model
 * or its store holds. A plain assertion right after a call would race the background work. A
 * restart is a new AppViewModel built on the same Application, reading the same stored data.
 */
package com.example.parkdaily.data

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The data jobs as the app runs them: through AppViewModel, whose work runs on IO and publishes on Main. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelDataTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Each pass fails with the given label once 10 seconds have passed, then runs the messages
     * posted to Main and sleeps 10 ms so IO work can progress.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun med(times: List<String> = listOf("08:00", "20:00")) =
        MedicationItem(name = "Madopar", dose = "125 mg", times = times, isLevodopa = true, drugClass = MedDrugClass.levodopa, catalogId = "levodopa_benserazid")

    /** A view model with one medication whose doses for today are scheduled. */
    private fun vmWithDoses(): AppViewModel = AppViewModel(app).also { vm ->
        vm.saveMedication(med())
        until("today's doses") { vm.intakes.size == 2 }
    }

    @Test fun dataWrittenThroughTheViewModelIsThereAfterARestart() {
        val vm = vmWithDoses()
        val day = System.currentTimeMillis()
        vm.takeIntake(vm.intakes[0].id, 2)
        vm.addWater(500)
        vm.logMeal("12:00", "Linsen", true)
        vm.logSymptom("Zittern links")
        vm.completeBlock(BlockID.morning)
        vm.saveCheckin(4, 2, 1, 0, sleep = 3)
        vm.saveProfile(UserProfile(patientFirstName = "Eva"))
        vm.updateOngoingReminder(true)
        vm.setHourlyEffect(9, MobilityRating.GOOD, day, true)
        val key = vm.todayKey
        // The wait reads the store, not view-model state, so every write is stored before the
        // second view model reads it.
        until("all writes") {
            val log = vm.store.log(key)
            log.waterMl == 500 && log.completedBlocks == listOf("morning") && log.checkinDone && vm.store.symptoms(key).isNotEmpty() &&
                vm.store.meals(key).isNotEmpty() && vm.store.ongoingReminderEnabled && vm.store.hourlyMobility(key, 9) != null &&
                vm.store.intakes(key).any { it.takenAt != null }
        }

        val again = AppViewModel(app) // a restart: new view model, new DataStore, same context
        again.refresh()
        until("refresh after restart") { again.intakes.size == 2 && again.dailyLog.waterMl == 500 }
        assertTrue(again.ongoingReminderEnabled)
        assertEquals("Eva", again.profile.patientFirstName)
        assertEquals(2, again.intakes.single { it.takenAt != null }.onOffRating)
        assertEquals(listOf(BlockID.morning), again.completedBlocks)
        assertEquals(3, again.dailyLog.sleepQuality)
        assertEquals("Zittern links", again.store.symptoms(key).single().text)
        assertTrue(again.store.meals(key).single().isProteinRich)
        assertEquals(MobilityRating.GOOD, again.store.hourlyMobility(key, 9))
        assertTrue(again.store.hourlyDyskinesia(key, 9))
    }

    @Test fun takingADoseOffersUndoForOneAndAHalfSecondsAndUndoRevertsDoseAndPatchSite() {
        val vm = vmWithDoses()
        val dose = vm.intakes[0]
        // Saving a patch site for a dose also takes the dose, which is why the wait checks takenAt
        // and why the undo offer names the medication.
        vm.savePatchSite(dose.id, dose.medicationId, "Bauch links", 1)
        until("undo offer") { vm.undoTakeId == dose.id && vm.intakes[0].takenAt != null }
        assertEquals("Madopar", vm.undoTakeLabel)
        assertEquals("Bauch links", vm.store.allPatchSites().single().locationName)

        // Undo reverts the take and removes the site saved with it.
        vm.undoLastTake()
        until("undo") { vm.undoTakeId == null && vm.intakes[0].takenAt == null }
        assertTrue(vm.store.allPatchSites().isEmpty())

        // Undoing a take without a site keeps an earlier site of the medication.
        vm.store.addPatchSite("Bauch rechts", dose.medicationId)
        vm.takeIntake(dose.id, null)
        until("undo offer without a site") { vm.undoTakeId == dose.id }
        vm.undoLastTake()
        until("undo without a site") { vm.undoTakeId == null && vm.intakes[0].takenAt == null }
        assertEquals("Bauch rechts", vm.store.allPatchSites().single().locationName)

        vm.takeIntake(dose.id, null)
        until("second undo offer") { vm.undoTakeId == dose.id }
        // Running the main looper for 1600 ms, past the 1.5-second window, withdraws the offer
        // while the dose stays taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertNull(vm.undoTakeId)
        assertNull(vm.undoTakeLabel)
        assertTrue(vm.store.intakeRecords().single { it.id == dose.id }.takenAt != null)
    }

    @Test fun voiceLogTakesTheNextDoseOrRecordsAnOffPhase() {
        val vm = vmWithDoses()
        // The next dose is captured first, since taking it changes which dose is next.
        val next = vm.nextIntake!!
        vm.logMedAction("taken", null, "eingenommen")
        until("dose taken") { vm.intakes.single { it.id == next.id }.takenAt != null }
        vm.logMedAction("off", null, "bin aus")
        // An OFF record gets severity 3 and a minutes-since-dose value, which exists because a
        // dose was taken just before.
        until("OFF logged") { vm.store.fluctuations(vm.todayKey).isNotEmpty() }
        val off = vm.store.fluctuations(vm.todayKey).single()
        assertEquals(FluctuationState.OFF, off.state)
        assertEquals(3, off.severity)
        assertTrue(off.minutesSinceLastDose != null)
    }

    @Test fun hourlyEffectBoardSetsReplacesAndDeletesAnHour() {
        val vm = AppViewModel(app)
        // Yesterday's timestamp checks that the board writes under the key of the given day, not
        // under today's.
        val day = System.currentTimeMillis() - 86_400_000L // yesterday's board
        val key = DailyPlanService.todayKey(day)
        vm.setHourlyEffect(10, MobilityRating.BAD, day, false)
        until("set") { vm.store.hourlyMobility(key, 10) == MobilityRating.BAD }
        vm.setHourlyEffect(10, MobilityRating.MEDIUM, day, true)
        until("replaced") { vm.store.hourlyMobility(key, 10) == MobilityRating.MEDIUM }
        // Setting an hour again replaces its single fluctuation record rather than adding one, and
        // null removes it.
        assertEquals(1, vm.store.fluctuations(key).size)
        assertTrue(vm.store.hourlyDyskinesia(key, 10))
        assertNull(vm.store.hourlyMobility(key, 11))
        vm.setHourlyEffect(10, null, day, false)
        until("deleted") { vm.store.fluctuations(key).isEmpty() }
        assertNull(vm.store.hourlyMobility(key, 10))
    }

    @Test fun aBackupFromOneInstallRestoresEverythingOnAFreshOne() {
        // An export taken before anything is written is what a fresh install holds; importing it
        // later wipes the data back to that state.
        val empty = DataStore(app).exportBackup()
        val vm = vmWithDoses()
        val store = vm.store
        vm.takeIntake(vm.intakes[0].id, 3)
        vm.logFluctuation(FluctuationState.OFF, 4)
        vm.addWater(750)
        vm.updateOngoingReminder(true)
        until("writes") { vm.dailyLog.waterMl == 750 && store.allFluctuations().isNotEmpty() && store.ongoingReminderEnabled }
        store.saveAppointment(DoctorAppointment(date = 5_000, title = "Neurologe"))
        store.saveDoctorQuestion(DoctorQuestion(text = "Dosis erhöhen?"))
        store.saveFreeNote(FreeNote(text = "Gut geschlafen"))
        store.addPatchSite("Hüfte rechts", vm.intakes[0].medicationId)
        store.setSteps("2026-01-02", 4200); store.setSleepMinutes("2026-01-02", 420); store.setHeartRate("2026-01-02", 64)
        store.recordFingerTapResult("2026-01-02", 55)
        store.awardBadge("2026-01-02", "BIG-Meister")
        store.saveProfileImage(byteArrayOf(1, 2, 3))
        store.waterGoalMl = 2500
        // The backup is built after every kind of record, setting and image is in place, so the
        // comparison below covers them all.
        val backup = vm.buildBackupJson()

        assertTrue(store.importBackup(empty)) // now a fresh install
        assertTrue(store.medications().isEmpty() && store.profileImageFile() == null && !store.ongoingReminderEnabled)

        val fresh = AppViewModel(app)
        assertFalse(fresh.ongoingReminderEnabled)
        var result: Boolean? = null
        fresh.restoreBackup(backup) { result = it }
        // The result alone is not enough; the wait also covers the refresh that brings the
        // restored intakes into the view model.
        until("restore") { result != null && fresh.intakes.any { it.takenAt != null } }
        assertEquals(true, result)
        assertTrue(fresh.ongoingReminderEnabled)
        assertEquals(750, fresh.dailyLog.waterMl)
        assertArrayEquals(byteArrayOf(1, 2, 3), fresh.store.profileImageFile()!!.readBytes())
        // Everything else comes back as it was (the refresh may only rescore today's log and doses).
        fun content(j: String) = Json.parseToJsonElement(j).jsonObject.let { it + ("data" to it["data"]!!.jsonObject.minus(listOf("intakes", "logs"))) }
        assertEquals(content(backup), content(fresh.store.exportBackup()))

        // Text that is not JSON, an empty object and an array must each be refused, and the check
        // after the loop shows that a refused restore changes nothing.
        for (bad in listOf("kein Backup", "{}", "[1,2]")) {
            var ok: Boolean? = null
            fresh.restoreBackup(bad) { ok = it }
            until("refusal") { ok != null }
            assertEquals(false, ok)
        }
        assertEquals(content(backup), content(fresh.store.exportBackup()))
    }
}
