/*
 * Drives the Exercises tab through the real activity under Robolectric, one screen at a time: the
 * day's blocks, a guided block with its safety check, a single exercise, the breathing timer, the
 * speech list, voice training against a fake microphone and the finger-tap test. Each test starts
 * from ExercisesTestBase, which saves a finished profile before launch and waits for the view
 * model before switching tabs. Assertions mix on-screen German texts with view-model state such as
 * the score and the completed blocks. The meditation and speech timers are driven by the Compose
 * test clock.
 */
package com.example.parkdaily.exercises

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.data.BlockID
import com.example.parkdaily.data.DailyPlanService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ExercisesJobsTest : ExercisesTestBase() {

    @Test fun exercisesTabShowsTodaysBlocksBalanceBigAndSingleExercises() {
        openExercisesTab()
        val plan = vm.todayPlan!!
        rule.onNodeWithText("${plan.weekday}: ${plan.theme}").assertExists()
        // performScrollTo fails when no node has the text, so each scroll also checks that a block
        // further down the list exists.
        plan.blocks.forEach { rule.onNodeWithText(it.label).performScrollTo() }
        rule.onNodeWithText(vm.balanceBlock!!.label).performScrollTo()
        rule.onNodeWithText(vm.bigBlock!!.label).performScrollTo()
        listOf("LSVT LOUD Stimmtraining", "Logopädie", "Meditation & Atmung", "Finger-Tapping-Test")
            .forEach { rule.onNodeWithText(it).performScrollTo() }
        // The first movement title and the last logopedics title cover both ends of the
        // single-exercise lists.
        rule.onNodeWithText(vm.movementExercises.first().title).performScrollTo()
        rule.onNodeWithText(vm.logopedicsExercises.last().title).performScrollTo()
    }

    @Test fun exerciseFlowRunsSafetyCheckStepsAndMarksBigBlockDone() {
        openExercisesTab()
        clickScrolled(vm.bigBlock!!.label)
        waitForText("Sicher starten")
        // The safety screen's first three toggleable items are ticked before the ready button is
        // tapped.
        rule.onAllNodes(isToggleable()).apply { for (i in 0 until 3) get(i).performClick() }
        rule.onNodeWithText("Ich bin bereit").performScrollTo().performClick()

        // The big block runs four steps here: three are left with Weiter, and the fourth, marked
        // Optional, is skipped, which still finishes the block.
        rule.onNodeWithText("Schritt 1 von 4").assertExists()
        rule.onNodeWithText("8×").assertExists()
        rule.onNodeWithText("Video: Einführung").assertExists()
        // Only the first video button is pressed; the Pause label shows that playback started.
        rule.onAllNodesWithText("Video abspielen")[0].performScrollTo().performClick()
        rule.onNodeWithText("Pause").assertExists()
        rule.onNodeWithText("Weiter").performClick()
        rule.onNodeWithText("Weiter").performClick()
        rule.onNodeWithText("Metronom — 100 BPM").performScrollTo()
        rule.onNodeWithText("1:00").performScrollTo()
        rule.onNodeWithText("Weiter").performClick()
        rule.onNodeWithText("Optional").assertExists()
        rule.onNodeWithText("Überspringen").performClick()

        waitForText("Übung abgeschlossen!")
        // One finished block is worth 13 of the 40 exercise points, and the summary line reports a
        // block count of one.
        waitFor { vm.score.exercises == 13 }
        rule.onNodeWithText("Bewegung: 13 von 40 Punkten · Erledigte Blöcke: 1").assertExists()
        assertEquals(listOf(BlockID.big), vm.completedBlocks)
    }

    @Test fun guidedExerciseShowsPurposeStartStepsTipsAndSeated() {
        openExercisesTab()
        // Picks the first seated movement exercise so the seated label and chair hint appear; the
        // !! below fail the test if it lacks purpose, start position, steps or tips.
        val ex = vm.movementExercises.first { it.seated == true }
        clickScrolled(ex.title)
        waitForText("Ausgangsposition")
        rule.onNodeWithText("Im Sitzen").assertExists()
        rule.onNodeWithText("Diese Übung machst du im Sitzen auf einem stabilen Stuhl.").assertExists()
        // Steps are shown numbered from 1 and tips as bullets.
        listOf(ex.purpose!!, ex.startPosition!!, "1. ${ex.steps!!.first()}", "• ${ex.tips!!.first()}")
            .forEach { rule.onNodeWithText(it).performScrollTo() }
        rule.onNodeWithContentDescription("Zurück").performClick()
        waitForText("Einzelübungen")
    }

    @Test fun meditationHubRunsBreathingPatternForChosenLength() {
        openExercisesTab()
        clickScrolled("Meditation & Atmung")
        val box = vm.meditations.first { it.pattern == "box" }
        // Every meditation must be listed before one is started.
        vm.meditations.forEach { waitForText(it.title) }
        clickScrolled("${box.title} starten")
        waitForText("Meditation starten")
        // The clock is driven by hand from here, so the breathing animation can't fast-forward it.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Meditation starten").performScrollTo().performClick()
        // After a 100 ms nudge the session has begun and still shows the full two minutes.
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("Restzeit: 02:00").assertExists()
        rule.onNodeWithText("Box-Atmung (4-4-4-4)").assertExists()
        rule.onNodeWithText("Einatmen").assertExists()
        // Box breathing changes phase every four seconds: at 4.6 s the hold shows, at 8.6 s the
        // exhale.
        rule.mainClock.advanceTimeBy(4_500)
        rule.onNodeWithText("Atem anhalten").assertExists()
        rule.mainClock.advanceTimeBy(4_000)
        rule.onNodeWithText("Ausatmen").assertExists()
        // 100 + 4,500 + 4,000 + 110,000 ms is 118.6 s, still short of the 120 s session, so there
        // is no end screen yet; the next 2 s pass the 120 s mark.
        rule.mainClock.advanceTimeBy(110_000)
        rule.onNodeWithText("Gut gemacht!").assertDoesNotExist()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("Gut gemacht!").assertExists()
        rule.onNodeWithText("Du hast 2 Minuten lang geatmet und deine Muskeln entspannt.").assertExists()
    }

    @Test fun logopedicsListRunsTimerAndTogglesDone() {
        openExercisesTab()
        clickScrolled("Logopädie")
        // Takes a logopedics exercise with a duration, whose timer buttons show that number of
        // seconds.
        val timed = vm.logopedicsExercises.first { it.durationSec != null }
        waitForText(timed.title)
        // Marking the first exercise done by hand makes exactly one done label appear.
        rule.onAllNodesWithText("Übung erledigt")[0].performScrollTo().performClick()
        rule.onNodeWithText("Als erledigt markiert").assertExists()
        rule.onAllNodesWithText("Erledigt").assertCountEquals(1)
        clickScrolled("Timer starten (${timed.durationSec}s)")
        rule.onNodeWithText("Pause (${timed.durationSec}s)").assertExists()
        // The clock runs one second past the duration; once the timer ends, the count of done
        // labels reaches two.
        rule.mainClock.advanceTimeBy(timed.durationSec!! * 1000L + 1_000)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Erledigt").fetchSemanticsNodes().size == 2 }
    }

    @Test fun lsvtLoudShowsMicrophoneLevelElapsedTimeAndBest() {
        // Recording permission is granted before the screen opens, and the fake source answers
        // every AudioRecord read.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts / 16L) // a read blocks until its samples at 16 kHz are in
                // Samples alternate between +10000 and -10000, so every read has an RMS of exactly
                // 10000.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (i % 2 == 0) 10_000 else -10_000
                return sizeInShorts
            }
        })
        openExercisesTab()
        clickScrolled("LSVT LOUD Stimmtraining")
        rule.onNodeWithText("Starten").performClick()
        // An RMS of 10000 is about -10.3 dBFS: 77 % on the -45..0 dBFS bar, above the 72 % target line.
        waitForText("Bestwert dieser Sitzung: 77%")
        // The time blocked in reads counts too: three seconds show after about three.
        waitForText("0:03", timeoutMs = 5_000)
        // Stopping puts the screen back to its start button.
        rule.onNodeWithText("Beenden").performClick()
        rule.onNodeWithText("Starten").assertExists()
    }

    @Test fun fingerTapCountsOnlyInsideTenSecondWindowAndSavesTodaysValue() {
        openExercisesTab()
        clickScrolled("Finger-Tapping-Test")
        rule.onNodeWithText("Test starten").performClick()
        // Three taps fall inside the ten-second window, and the live counter shows them.
        repeat(3) { rule.onNodeWithText("TIPPEN").performClick() }
        rule.onNodeWithText("3 Taps").assertExists()
        // The window ends on its own; up to 20 s are allowed for that, and afterwards the tap
        // button is gone, so no later tap can count.
        waitForText("Taps in 10 Sekunden", timeoutMs = 20_000)
        rule.onNodeWithText("TIPPEN").assertDoesNotExist()
        rule.onNodeWithText("3").assertExists()
        rule.onNodeWithText("Speichern").performClick()
        rule.onNodeWithText("Bester Wert heute: 3").assertExists()
        // The saved result is stored under today's key.
        assertEquals(3, vm.store.allFingerTapResults()[DailyPlanService.todayKey()])
        // Starting again resets the live counter to zero and shows a single tap button.
        rule.onNodeWithText("Nochmal").performClick()
        rule.onNodeWithText("Test starten").performClick()
        rule.onNodeWithText("0 Taps").assertExists()
        assertTrue(rule.onAllNodesWithText("TIPPEN").fetchSemanticsNodes().size == 1)
    }
}
