/*
 * Tests the Progress screen inside MainActivity, started by ActivityScenario under an empty
 * compose rule. Each test writes its logs, doses or ratings straight to a DataStore on the
 * application context, then opens the app. Setting pendingOpenProgress on the activity's view
 * model makes the app navigate to the screen itself. Assertions read the shown texts and node
 * positions, the hourly ratings back in the store, and the share intent and cached file of the PDF
 * report, with ShadowPdfDocument configured as the PDF shadow.
 */
package com.example.parkdaily.progress

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.viewModels
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.MainActivity
import com.example.parkdaily.ShadowPdfDocument
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.MobilityRating
import com.example.parkdaily.data.UserProfile
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Progress screen's jobs, opened the way the app opens it (a pending request pushes the route). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [ShadowPdfDocument::class])
class ProgressAppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val store = DataStore(ctx)
    private val today = DailyPlanService.todayKey()

    /**
     * Day key n calendar days back, from todayKey on a shifted calendar; DAY_OF_YEAR arithmetic
     * rolls correctly across month and year ends.
     */
    private fun daysAgo(n: Int) = DailyPlanService.todayKey(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -n) }.timeInMillis)

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The profile is saved before launch so the app starts on its main screens. The request flag
     * is set only after the activity exists.
     */
    private fun openProgress(): ActivityScenario<MainActivity> {
        store.saveProfile(UserProfile(completedProfile = true))
        return ActivityScenario.launch(MainActivity::class.java).also { s ->
            s.onActivity { it.viewModels<AppViewModel>().value.pendingOpenProgress = true }
        }
    }

    /**
     * The expected 73 is 13 + 20 + 30 + 10. One exercise block gives 13 of 40, while tip, meal
     * timing and full water give nutrition 20 of 20. With no doses, medication gets 30 of 30, and
     * the check-in gives 10. The streak of 3 covers today and days 1 and 2; day 3 has no log.
     * Seven history rows are expected, and their y positions must rise from 73 to 90, so the
     * newest row comes first.
     */
    @Test fun showsTodaysScoreWithItsPartsTheStreakAndTheLastSevenDaysNewestFirst() {
        store.updateLog(today) {
            it.completedBlocks = listOf("morning"); it.nutritionTipRead = true; it.mealTimingConfirmed = true
            it.waterMl = store.waterGoalMl; it.checkinDone = true
        }
        store.updateLog(daysAgo(1)) { it.score = 70 }
        store.updateLog(daysAgo(2)) { it.score = 65 }
        store.updateLog(daysAgo(4)) { it.score = 90 } // after the gap on day 3: not part of the streak
        openProgress()
        waitFor("73 / 100")
        listOf("13 / 40", "20 / 20", "30 / 30", "10 / 10", "Gut", "Streak: 3 Tage", "Heute").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        assertEquals(7, rule.onAllNodesWithText("Übungsblöcke", substring = true).fetchSemanticsNodes().size)
        val y = listOf("73", "70", "65", "90").map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(y.sorted(), y)
    }

    @Test fun effectBoardRatesMarksAndDeletesAnHourAndTheCurveShowsItWithTheDose() {
        // One levodopa dose at 08:00, scheduled for today and marked taken, gives the curve its
        // dose mark.
        val med = MedicationItem(id = "m1", name = "Madopar", dose = "125 mg", times = listOf("08:00"), isLevodopa = true, drugClass = MedDrugClass.levodopa)
        store.saveMedication(med)
        store.scheduleIntakes(today, listOf(med))
        store.markIntakeTaken(store.intakes(today).single().id, null)
        openProgress()
        waitFor("Tageswirkung eintragen")
        rule.onNodeWithText("Tageswirkung eintragen").performScrollTo().performClick()
        // Selects hour 8, then the rating; the store must then hold GOOD for that hour.
        rule.onNodeWithText("8").performClick()
        rule.onNodeWithText("Gut").performClick()
        rule.waitUntil(5_000) { store.hourlyMobility(today, 8) == MobilityRating.GOOD }
        waitFor("Überbewegungen dabei")
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(5_000) { store.hourlyDyskinesia(today, 8) }
        // The board's curve: the rated hour with its dyskinesia mark, and the dose taken today.
        rule.waitUntil(5_000) {
            // The curve reports each rated hour through its content description, here with the
            // dyskinesia mark.
            rule.onAllNodes(hasContentDescription("08:00 Gut mit Überbewegungen", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onAllNodesWithText("Einnahme")[0].assertExists()
        rule.onNodeWithText("Eintrag löschen").performScrollTo().performClick()
        // Deleting the entry clears both the rating and the dyskinesia flag for hour 8.
        rule.waitUntil(5_000) { store.hourlyMobility(today, 8) == null && !store.hourlyDyskinesia(today, 8) }
        rule.onNodeWithText("Schließen").performClick()
        waitFor("Noch keine Einträge.", substring = true)
    }

    /**
     * Sharing must open a chooser wrapping ACTION_SEND of type application/pdf with read
     * permission granted. The content URI must come from the app's file provider, and a file
     * starting with "%PDF" must exist under cacheDir/reports, named with today's key.
     */
    @Test fun pdfReportIsWrittenUnderTheCacheAndOfferedThroughTheFileProvider() {
        openProgress()
        waitFor("PDF-Bericht teilen")
        rule.onNodeWithText("PDF-Bericht teilen").performScrollTo().performClick()
        val app = shadowOf(ctx as Application)
        // Idling lets the work the report posts to the main thread run.
        rule.waitUntil(20_000) { rule.waitForIdle(); app.peekNextStartedActivity() != null }
        // nextStartedActivity consumes the entry that the wait only peeked at.
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.example.parkdaily.fileprovider/reports/parkdaily-bericht-$today.pdf", uri.toString())
        assertTrue(File(ctx.cacheDir, "reports/parkdaily-bericht-$today.pdf").readText().startsWith("%PDF"))
    }
}
