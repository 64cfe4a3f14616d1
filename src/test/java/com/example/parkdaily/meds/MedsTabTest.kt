/*
 * Drives the Meds tab end to end through the running MainActivity. A DataStore rule writes a
 * completed profile before the compose rule starts the activity. Each test then waits for the view
 * model, saves its medications through it and selects the tab. It clicks the German labels and
 * finally checks what the view model's DataStore, the view model itself or the latest toast holds.
 * Speech input is answered through the activity's Robolectric shadow, which hands back the
 * recognizer intent the tab started, with a chosen phrase.
 */
package com.example.parkdaily.meds

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import androidx.activity.viewModels
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.MainActivity
import com.example.parkdaily.data.AppTab
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.FluctuationState
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.UserProfile
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The jobs of the Meds tab, each through the running app. */
// No screen-size qualifier: with one, a dialog holding a text field never gets idle under Robolectric
// (robolectric/robolectric#8460), and the symptom and patch-site dialogs hold one.
@RunWith(RobolectricTestRunner::class)
class MedsTabTest {
    /**
     * Order 0 runs this before the order-1 activity rule, so MainActivity finds a completed
     * profile in storage from its first start.
     */
    @get:Rule(order = 0)
    val profile = object : ExternalResource() {
        override fun before() {
            // A separate DataStore on the application context is used because no activity, and so
            // no view model, exists yet at this point.
            DataStore(ApplicationProvider.getApplicationContext()).saveProfile(UserProfile(completedProfile = true))
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Resolved on each access through the activity's viewModels, so tests talk to the same
     * instance the UI uses; valid only once the rule has launched the activity.
     */
    private val vm: AppViewModel get() = rule.activity.viewModels<AppViewModel>().value
    /**
     * The view model's own store, so assertions read exactly what the tab wrote.
     */
    private val store: DataStore get() = vm.store

    /** A time an hour or so ahead, so today's dose is still open. */
    private fun laterToday() = "%02d:59".format(minOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1, 23))

    /**
     * Builds a non-levodopa item with a fixed dose and, by default, one time from laterToday, so
     * the dose is still open. For example, at 14:20 the time is "15:59"; from 23:00 on, the hour
     * is capped at 23 and gives "23:59".
     */
    private fun med(name: String, catalogId: String? = null, cls: MedDrugClass = MedDrugClass.other, times: List<String> = listOf(laterToday())) =
        MedicationItem(name = name, dose = "100 mg", times = times, isLevodopa = false, catalogId = catalogId, drugClass = cls)

    /**
     * Saves inside runOnIdle so the writes and the tab switch happen on the UI thread. It then
     * waits until the view model holds one intake per scheduled time. For example, meds with one
     * and two times give 3 intakes; with no meds it waits for 0.
     */
    private fun openMeds(vararg meds: MedicationItem) {
        rule.waitUntil(10_000) { vm.isReady }
        rule.runOnIdle {
            meds.forEach(vm::saveMedication)
            vm.selectedTab = AppTab.MEDS
        }
        // Without this wait, a later click on a dose button could run before the day's intakes
        // exist.
        rule.waitUntil(10_000) { vm.intakes.size == meds.sumOf { it.times.size } }
    }

    /**
     * Every wait shares a 10-second limit; waitUntil throws on timeout, which fails the test.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { condition() }

    /**
     * Fetches all matching nodes so that an absent text gives an empty list to poll on, rather
     * than an assertion error.
     */
    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls to [text] where it sits in a scrolling column, then clicks it. */
    private fun click(text: String) = rule.onNodeWithText(text).run {
        // performScrollTo fails for nodes with no scrolling parent, such as dialog buttons.
        // runCatching ignores that, so one helper serves both cases.
        runCatching { performScrollTo() }
        performClick()
    }

    /** Clicks the control whose click action carries [label] (the stepper buttons have no text label). */
    private fun clickLabelled(label: String) =
        rule.onNode(SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }).run {
            runCatching { performScrollTo() }
            performClick()
        }

    /** Answers the speech recognizer the tab started with [spoken]. */
    private fun answerRecognizer(spoken: String) {
        // Idling first lets the tab start the recognizer, so a started-for-result entry exists to
        // take.
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // Takes and removes the next started-for-result entry, so each spoken answer needs its own
        // start by the tab.
        val started = activity.nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        val data = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(spoken))
        // Replies with RESULT_OK and the phrase as the only EXTRA_RESULTS entry; the idle that
        // follows lets the tab act on it.
        activity.receiveResult(started.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    /**
     * The expected values are the form's defaults plus one press each. One unit raise gives 1.25,
     * one stock raise gives 40 and one added time gives "12:00" after "08:00". For the "125 mg
     * (100 mg/25 mg)" strength, the saved dose and activeMgPerUnit take the first figure in the
     * brackets, 100.
     */
    @Test fun addByHandFromTheCatalogIsSavedAndListed() {
        openMeds()
        click("Medikament eintragen")
        click("Sonstiges / eigenes Medikament")
        click("Levodopa/Benserazid (Madopar)")
        click("62,5 mg (50 mg/12,5 mg)")
        click("125 mg (100 mg/25 mg)")
        clickLabelled("Einheit erhöhen")
        click("Vorrat verfolgen")
        clickLabelled("Vorrat erhöhen")
        click("Weitere Uhrzeit")
        click("Speichern")
        // A new medication goes on to the times wizard; leaving it keeps the form's times.
        click("Abbrechen")
        waitFor { store.medications().isNotEmpty() }
        // single() also fails if saving produced more than one record.
        val saved = store.medications().single()
        assertEquals("levodopa_benserazid", saved.catalogId)
        assertEquals("lb_125", saved.strengthId)
        assertEquals("100 mg", saved.dose)
        assertEquals(1.25, saved.unitsPerIntake, 0.0)
        assertEquals(40, saved.stockUnits)
        assertEquals(listOf("08:00", "12:00"), saved.times)
        assertTrue(saved.isLevodopa)
        assertEquals(100.0, saved.activeMgPerUnit!!, 0.0)
        waitForText("Levodopa/Benserazid (Madopar)")
    }

    /**
     * The same id after the rename shows that the record was replaced, not added. The absent
     * question shows the times wizard was skipped.
     */
    @Test fun editRenamesTheMedicationWithoutTheWizard() {
        val amantadin = med("Amantadin")
        openMeds(amantadin)
        rule.onNodeWithContentDescription("Amantadin bearbeiten").performScrollTo().performClick()
        // Matching an editable node holding the current name picks the name field rather than any
        // label with that text.
        rule.onNode(hasSetTextAction() and hasText("Amantadin")).performTextReplacement("Amantadin 150")
        click("Speichern")
        waitFor { store.medications().single().name == "Amantadin 150" }
        assertEquals(amantadin.id, store.medications().single().id)
        rule.onNodeWithText("Wie oft nimmst du dieses Medikament täglich?").assertDoesNotExist()
    }

    @Test fun deleteOnlyAfterConfirming() {
        openMeds(med("Amantadin"))
        // If Cancel had deleted the item, this second lookup by content description would find no
        // node and fail.
        rule.onNodeWithContentDescription("Amantadin löschen").performScrollTo().performClick()
        rule.onNodeWithText("Abbrechen").performClick()
        rule.onNodeWithContentDescription("Amantadin löschen").performScrollTo().performClick()
        rule.onNodeWithText("Löschen").performClick()
        waitFor { store.medications().isEmpty() }
        waitForText("Noch keine Medikamente hinterlegt.")
    }

    /**
     * Save stays disabled until the name field has text.
     */
    @Test fun aFormWithoutANameCannotBeSaved() {
        openMeds()
        click("Medikament eintragen")
        rule.onNodeWithText("Speichern").assertIsNotEnabled()
        rule.onNodeWithText("Name").performTextInput("Levetiracetam")
        rule.onNodeWithText("Speichern").assertIsEnabled()
    }

    @Test fun takingAPatchAsksForTheSkinSiteAndRecordsIt() {
        // Marking this agonist as taken opens a dialog for the skin site. Saving both stores the
        // site and sets takenAt on the single intake.
        openMeds(med("Neupro", "rotigotin", MedDrugClass.agonist))
        click("Als genommen")
        rule.onNodeWithText("Patch-Ort (z.B. Oberarm rechts)").performTextInput("Oberarm rechts")
        rule.onNodeWithText("Speichern").performClick()
        waitFor { store.allPatchSites().any { it.locationName == "Oberarm rechts" } }
        assertNotNull(store.intakeRecords().single().takenAt)
    }

    /**
     * Needs real text measurement and a fixed phone-sized screen so the line count of the button
     * text is meaningful.
     */
    @Test @Config(qualifiers = "w411dp-h891dp-xxhdpi") @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured for real
    fun undoFromTheBannerAndTheBannerClearsItself() {
        openMeds(med("Levodopa/Benserazid (Madopar)", "levodopa_benserazid", MedDrugClass.levodopa))
        click("Als genommen")
        waitForText("Levodopa/Benserazid (Madopar) gespeichert")
        // Beside a long name the button still shows whole, on one line.
        val undo = rule.onNodeWithText("Rückgängig", useUnmergedTree = true)
        // The GetTextLayoutResult action fills the list with the node's layout; a single result
        // with lineCount 1 means the label did not wrap.
        val layout = mutableListOf<TextLayoutResult>().also { undo.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }
        assertEquals(1, layout.single().lineCount)
        undo.performClick()
        // Undo must both clear takenAt and drop the view model's undoTakeId.
        waitFor { store.intakeRecords().single().takenAt == null && vm.undoTakeId == null }

        click("Als genommen")
        waitForText("Levodopa/Benserazid (Madopar) gespeichert")
        // Advances the main looper by 1.6 s so the banner's own timer runs out; the take then
        // stays recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        waitFor { rule.onAllNodesWithText("Levodopa/Benserazid (Madopar) gespeichert").fetchSemanticsNodes().isEmpty() }
        assertNotNull(store.intakeRecords().single().takenAt)
    }

    /**
     * The new scheduledAt must fall within [before + 10 min, before + 11 min), and the dose must
     * stay untaken.
     */
    @Test fun snoozeMakesTheDoseDueTenMinutesFromNow() {
        openMeds(med("Madopar"))
        val before = System.currentTimeMillis()
        rule.onAllNodesWithText("In 10 Min.")[0].performScrollTo().performClick()
        waitFor { store.intakeRecords().single().scheduledAt < before + 11 * 60_000L }
        assertTrue(store.intakeRecords().single().scheduledAt >= before + 10 * 60_000L)
        assertNull(store.intakeRecords().single().takenAt)
    }

    @Test fun noteASymptom() {
        openMeds()
        click("Symptom hinzufügen")
        // The surrounding spaces are typed on purpose: the stored text must come back trimmed.
        rule.onNode(hasSetTextAction()).performTextInput("  Freezing nach Einnahme ")
        rule.onNodeWithText("Speichern").performClick()
        waitFor { store.symptoms(vm.todayKey).any { it.text == "Freezing nach Einnahme" } }
        assertEquals("Symptom gespeichert", ShadowToast.getTextOfLatestToast())
    }

    @Test fun patchSiteTableListsTheSites() {
        val neupro = med("Neupro", "rotigotin", MedDrugClass.agonist)
        // Written before the activity starts, through a store of its own, so the table opens with
        // one site already logged for this medication.
        DataStore(ApplicationProvider.getApplicationContext()).addPatchSite("Bauch links", neupro.id)
        openMeds(neupro)
        click("Pflaster-Tabelle öffnen")
        rule.onNodeWithText("Pflaster-Tabelle").assertExists()
        rule.onNodeWithText("Bauch links").assertExists()
        rule.onNodeWithText("Tag 1 von 14").assertExists()
    }

    @Test fun voiceOffLogsAnOffPhaseAndTakenMarksTheNextDose() {
        openMeds(med("Madopar"))
        // The launcher shortcut sets this flag; the tab starts the recognizer for it.
        rule.runOnIdle { vm.requestVoiceIntakeLog = true }
        answerRecognizer("OFF-Phase")
        // "OFF-Phase" must log an OFF fluctuation with severity 3 and leave the dose open.
        waitFor { store.allFluctuations().any { it.state == FluctuationState.OFF && it.severity == 3 } }
        assertNull(store.intakeRecords().single().takenAt)

        click("Per Sprache eintragen")
        answerRecognizer("habe ich eingenommen")
        waitFor { store.intakeRecords().single().takenAt != null }
        assertEquals("Als eingenommen markiert: Madopar", ShadowToast.getTextOfLatestToast())
    }

    @Test fun voiceRules() {
        openMeds(med("Madopar"))
        // An OFF word wins over a done word: only the OFF phase is logged.
        click("Per Sprache eintragen")
        answerRecognizer("schlecht, aber eingenommen")
        waitFor { store.allFluctuations().size == 1 }
        assertNull(store.intakeRecords().single().takenAt)
        // Words the tab doesn't know are not logged.
        click("Per Sprache eintragen")
        answerRecognizer("Guten Morgen")
        // An unknown phrase only raises a toast starting with "Nicht verstanden".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nicht verstanden"))
        // With every dose taken there is nothing to mark.
        click("Als genommen")
        // The wait reads the view model's list, because the voice command that follows looks for
        // an open dose there.
        waitFor { vm.intakes.single().takenAt != null }
        click("Per Sprache eintragen")
        answerRecognizer("erledigt")
        assertEquals("Keine offene Einnahme", ShadowToast.getTextOfLatestToast())
    }

    @Test fun travelModeShiftsEveryTime() {
        // Two presses of "one hour later" give +2 h. "08:00" becomes "10:00", and "23:30" wraps
        // past midnight to "01:30".
        openMeds(med("Madopar", times = listOf("08:00", "23:30")))
        click("Reise-/Zeitzonen-Modus")
        clickLabelled("Eine Stunde später")
        clickLabelled("Eine Stunde später")
        rule.onNodeWithText("+2 Std.").assertExists()
        rule.onNodeWithText("Zeiten verschieben").performClick()
        waitFor { store.medications().single().times == listOf("10:00", "01:30") }
    }

    /**
     * Each click must flip both the view model's flag and the stored flag, in step.
     */
    @Test fun ongoingReminderSwitchTurnsTheFlagOnAndOff() {
        openMeds()
        click("Dauer-Erinnerung")
        waitFor { vm.ongoingReminderEnabled && store.ongoingReminderEnabled }
        click("Dauer-Erinnerung")
        waitFor { !vm.ongoingReminderEnabled && !store.ongoingReminderEnabled }
    }

    @Test fun infoSheetShowsTheTextAndAnswersATypedQuestionOffline() {
        // With only a typed question, the answer on side effects comes from the app's own text for
        // opicapon.
        openMeds(med("Ongentys", "opicapon", MedDrugClass.comt))
        rule.onNodeWithContentDescription("Info").performScrollTo().performClick()
        rule.onNodeWithText("Opicapon ist ein COMT-Hemmer", substring = true).assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("Welche Nebenwirkungen gibt es?")
        click("Frage stellen")
        rule.onNodeWithText("Typische Nebenwirkungen von Opicapon (Ongentys): Überbewegungen, Mundtrockenheit, Verstopfung.")
            .assertExists()
    }
}
