/*
 * Drives the Nutrition, Learn, Notes, SOS and profile hub screens of MainActivity under
 * Robolectric and checks both the UI and what DataStore persisted. The order-0 rule saves a
 * completed profile before the order-1 compose rule launches the activity. Tests reach the
 * activity's AppViewModel, wait for its isReady flag before navigating, and read outgoing intents
 * from the shadow activity's queue of started activities. Dialog steps match only nodes with a
 * dialog ancestor, so equal texts on the screen behind the dialog are ignored.
 */
package com.example.parkdaily.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.activity.viewModels
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.MainActivity
import com.example.parkdaily.data.AppTab
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.ClinicAPI
import com.example.parkdaily.data.ContentLoader
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.UserProfile
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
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

/** The Nutrition, Learn, Notes, SOS and Profile hub jobs, driven through the running app. */
@RunWith(RobolectricTestRunner::class)
// Robolectric leaves a dialog with a text field un-idle above 320dp width (robolectric#8460).
@Config(qualifiers = "w320dp-h891dp-xxhdpi")
class ScreensAppTest {
    // Read per use: each test brings its own application.
    private val ctx get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A getter for the same reason as ctx.
     */
    private val store get() = DataStore(ctx)

    /**
     * Order 0 runs first, so the profile exists before the activity starts.
     */
    @get:Rule(order = 0)
    val profile = object : ExternalResource() {
        override fun before() = store.saveProfile(UserProfile(patientFirstName = "Erika", completedProfile = true))
    }

    /**
     * Order 1 launches MainActivity after the profile has been saved.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The activity's viewModels delegate gives the instance the screens themselves use, so reading
     * its state here reflects the UI.
     */
    private val vm: AppViewModel get() = rule.activity.viewModels<AppViewModel>().value
    /**
     * Key of the current day, used to read today's log, meals and symptoms from the store.
     */
    private val today get() = DailyPlanService.todayKey()

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun until(check: () -> Boolean) = rule.waitUntil(10_000, check)
    /**
     * onNodeWithText fails when several nodes share the text, so every label clicked here has to
     * be unique on screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Matches the editable field labelled with the given text inside the open dialog.
     */
    private fun dialogInput(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog())).performTextInput(value)
    private fun save() = rule.onNode(hasText("Speichern") and hasAnyAncestor(isDialog())).performClick()
    /**
     * Returns null when nothing was started, which the SOS settings test relies on.
     */
    private fun nextStarted(): Intent = shadowOf(rule.activity).nextStartedActivity

    private fun openHub() {
        // Navigation before the view model is ready could act on a screen that is not yet
        // populated.
        until { vm.isReady }
        rule.onNodeWithText("Home").performClick()
        click("DEIN PROFIL")
        waitFor("Mehr Funktionen")
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured for real
    fun nutritionShowsTipCountsWaterTicksTasksAndLogsMealsWithProteinWarning() {
        // A Levodopa dose at 12:30 puts a protein-rich meal at 12:00 thirty minutes away, inside
        // the warning window.
        store.saveMedication(MedicationItem(name = "Madopar", dose = "125 mg", times = listOf("12:30"), isLevodopa = true, drugClass = MedDrugClass.levodopa))
        until { vm.isReady }
        rule.onNodeWithText("Nutrition").performClick()
        // Uses the same content file and day choice as the app, so the expected tip and lesson
        // match. The !! fails the test if no day is found.
        val day = DailyPlanService.nutritionDay(ContentLoader(ctx).loadNutrition())!!
        waitFor(day.tip)
        rule.onNodeWithText(day.lesson).assertExists()

        // Each tap is followed by a wait until the stored total reaches the expected amount. The
        // sequence 500, 750, 500 checks that minus undoes plus; the halfway message is expected at
        // 1000 ml and both goal messages at 2000 ml.
        fun water(button: String, ml: Int) { click(button); until { store.log(today).waterMl == ml } }
        water("+500 ml", 500)
        water("+250 ml", 750)
        water("−250 ml", 500)
        water("+500 ml", 1000)
        waitFor("Mehr als die Hälfte geschafft")
        water("+500 ml", 1500)
        water("+500 ml", 2000)
        waitFor("Wasser-Ziel erreicht!")
        waitFor("Tagesziel erreicht!")

        click("Tages-Tipp gelesen")
        click("Mahlzeiten-Timing eingehalten")
        // Both checklist taps must be persisted in today's log.
        until { store.log(today).let { it.nutritionTipRead && it.mealTimingConfirmed } }

        rule.onNodeWithContentDescription("Mahlzeit hinzufügen").performScrollTo().performClick()
        dialogInput("Beschreibung", "Rührei mit Schinken")
        // The switch shows whole inside the dialog beside its long label.
        val protein = rule.onNode(isToggleable() and hasAnyAncestor(isDialog()))
        assertTrue(protein.getUnclippedBoundsInRoot().right <= rule.onNode(isDialog()).getUnclippedBoundsInRoot().right)
        // Marks the meal as protein-rich, which together with the 12:30 dose triggers the warning
        // below.
        protein.performClick()
        save()
        until { store.meals(today).isNotEmpty() }
        // No time is typed, so the stored 12:00 is the time the dialog supplies by itself.
        assertEquals(listOf(Triple("12:00", "Rührei mit Schinken", true)), store.meals(today).map { Triple(it.time, it.description, it.isProteinRich) })
        waitFor("Rührei mit Schinken")
        rule.onNodeWithText("Achtung: Proteinreiche Mahlzeit um 12:00 liegt nur 30 Min. von Levodopa (12:30) entfernt.").assertExists()

        // The long name leaves the delete button its room inside the row.
        val delete = rule.onNodeWithContentDescription("Mahlzeit löschen").performScrollTo()
        val bounds = delete.getUnclippedBoundsInRoot()
        // right > left proves the button still has a width, and the second bound keeps it inside
        // the screen.
        assertTrue(bounds.right > bounds.left && bounds.right <= rule.onRoot().getUnclippedBoundsInRoot().right)
        delete.performClick()
        until { store.meals(today).isEmpty() }
        waitFor("Keine Mahlzeiten eingetragen.")
    }

    @Test fun learnShowsTheCardsOfTheChosenCategoryPageByPage() {
        val cards = ContentLoader(ctx).loadLearnCards()
        // The content must span exactly these six categories for the category chips to have cards.
        assertEquals(setOf("disease", "therapy", "dbs", "daily", "hope", "caregivers"), cards.map { it.category }.toSet())
        until { vm.isReady }
        rule.onNodeWithText("Learn").performClick()
        waitFor(cards[0].title)
        // The pager starts on the first of all cards. Going back from card 1 wraps to the last
        // card, so with N cards the counter shows N / N.
        rule.onNodeWithText("1 / ${cards.size}").assertExists()
        rule.onNodeWithText("Zurück").performClick()
        waitFor(cards.last().title)
        rule.onNodeWithText("${cards.size} / ${cards.size}").assertExists()

        val dbs = cards.filter { it.category == "dbs" }
        // Choosing the "THS" chip restricts the pager to the "dbs" cards, so the counter restarts
        // at 1 and counts only that category.
        rule.onNodeWithText("THS").performClick()
        waitFor(dbs[0].title)
        rule.onNodeWithText(dbs[0].takeaway!!).assertExists()
        rule.onNodeWithText("Weiter").performClick()
        waitFor(dbs[1].title)
        rule.onNodeWithText("2 / ${dbs.size}").assertExists()
    }

    @Test fun notesAddAppointmentSymptomQuestionAndNoteAndOpenLearn() {
        openHub()
        click("Notizen")
        waitFor("Symptom-Tagebuch")

        // A blank entry closes the dialog and saves nothing.
        click("Termin hinzufügen")
        save()
        // Saving a blank appointment closes the dialog and leaves the empty-state text in place.
        waitFor("Kein Termin geplant")
        assertTrue(store.appointments().isEmpty())
        click("Termin hinzufügen")
        dialogInput("Titel", "Kontrolle Neurologie")
        save()
        waitFor("Kontrolle Neurologie")
        val appt = store.appointments().single()
        // Only a title was entered, so the kind and date are defaults. The date lies between six
        // and seven days ahead, at 86,400,000 ms per day.
        assertEquals("Neurologe", appt.kind)
        assertTrue(appt.date - System.currentTimeMillis() in 6 * 86_400_000L..7 * 86_400_000L)

        click("Symptom notieren")
        dialogInput("Symptom", "Zittern rechts")
        save()
        waitFor("• Zittern rechts")
        assertEquals(listOf("Zittern rechts"), store.symptoms(today).map { it.text })

        click("Frage notieren")
        dialogInput("Frage", "Dosis am Abend erhöhen?")
        save()
        // The open-questions count rises to one, and the ✓ button marks the question answered with
        // a timestamp.
        waitFor("1 offen")
        click("✓")
        waitFor("Keine offenen Fragen.")
        store.doctorQuestions().single().let { assertTrue(it.isAnswered && it.answeredAt != null) }

        click("Notiz hinzufügen")
        dialogInput("Titel", "Urlaub")
        dialogInput("Notiz", "Medikamente für zwei Wochen einpacken")
        save()
        waitFor("Medikamente für zwei Wochen einpacken")
        assertEquals("Urlaub", store.freeNotes().single().title)

        click("Parkinson-Wissen (Infokarten)")
        waitFor(vm.learnCards[0].title)
        // The link leaves the notes screen and switches the main tab to Learn.
        assertEquals(AppTab.LEARN, vm.selectedTab)
    }

    @Test fun sosCallsTextsTheLocationAndSharesWithACaregiverContact() {
        store.saveProfile(store.profile().copy(caregiverName = "Anna", caregiverPhone = "+49 170 1234567"))
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Fine location is granted and the GPS provider reports a fixed position, so the SOS
        // screen needs no live fix.
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.52; longitude = 13.405; accuracy = 12.7f })
        until { vm.isReady }
        click("SOS")
        // An accuracy of 12.7 m is shown as ±12 m: the fraction is dropped, not rounded.
        waitFor("Genauigkeit ±12 m")

        click("Anna anrufen")
        // Spaces are stripped from the number while the leading + is kept, so "+49 170 1234567"
        // dials as +491701234567.
        nextStarted().let { assertEquals(Intent.ACTION_DIAL to Uri.parse("tel:+491701234567"), it.action to it.data) }
        click("Standort per SMS senden")
        val sms = nextStarted()
        assertEquals(Intent.ACTION_SENDTO to Uri.parse("smsto:+491701234567"), sms.action to sms.data)
        val body = sms.getStringExtra("sms_body")!!
        // The coordinates appear with five decimals, so 52.52 becomes 52.52000, followed by the
        // same ±12 m accuracy.
        assertTrue(body, body.contains("https://maps.google.com/?q=52.52000,13.40500 (±12 m)"))
        click("Nachricht teilen")
        // The share action starts a chooser that wraps the actual send intent, whose text must
        // equal the SMS body.
        val shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(body, shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun sosWithoutContactOffersTheSettings() {
        until { vm.isReady }
        click("SOS")
        waitFor("Notfallkontakt fehlt")
        click("Einstellungen öffnen")
        waitGone("Notfallkontakt fehlt")
        // Without a caregiver, the settings button navigates inside the app and starts no other
        // activity.
        assertNull(shadowOf(rule.activity).nextStartedActivity)
        waitFor("Telefonnummer")
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w411dp-h891dp-xxhdpi") // the photo is decoded for real
    fun profileHubSetsAndRemovesPhotoSharesSummaryAndOpensEverything() {
        // Seeding the practice share code makes the hub show the connected state.
        ClinicAPI.prefs(ctx).edit().putString("pdc_share_code", "PD-4711").commit()
        openHub()
        rule.onNodeWithText("Verbunden · Code PD-4711").assertExists()

        // The photo picker's answer is the input.
        val photo = Uri.parse("content://media/picker/0/photo.png")
        // Builds a 40×30 PNG with the JVM's ImageIO, independent of the Android bitmap code under
        // test.
        val png = ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        shadowOf(rule.activity.contentResolver).registerInputStream(photo, png.inputStream())
        click("Bild auswählen")
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        // Answers the picker's request with the registered Uri, as the photo picker would.
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Entfernen")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Profilbild").assertExists()
        // The stored profile image must be byte-identical to the picked PNG.
        assertTrue(store.profileImageFile()!!.readBytes().contentEquals(png))

        click("Tagesüberblick teilen")
        // The summary travels inside a chooser, and its text begins with the title and today's
        // date.
        val text = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.startsWith("ParkDaily — Heute im Überblick\nDatum: $today"))

        // Rows that open a sub-screen inside the hub; each sub-screen's back button must lead back
        // to the hub.
        for ((row, shows, back) in listOf(
            Triple("Notizen", "Symptom-Tagebuch", "Zurück"),
            Triple("Fortschritt", "Heutiger Score", "Zurück"),
            Triple("Einstellungen", "Telefonnummer", "Zurück"),
            Triple("Praxis / Neurologe", "Praxis verbinden", "Zurück"),
        )) {
            click(row)
            waitFor(shows)
            rule.onNodeWithText(back).performClick()
            waitFor("Mehr Funktionen")
        }
        // Rows that switch the main tab instead, so the hub disappears. The hub is reopened after
        // each one except Learn, which is last; the openHub call after the loop covers it.
        for ((row, tab) in listOf("Übungen" to AppTab.EXERCISES, "Ernährung" to AppTab.NUTRITION, "Wissen" to AppTab.LEARN)) {
            click(row)
            waitGone("Mehr Funktionen")
            assertEquals(tab, vm.selectedTab)
            if (tab != AppTab.LEARN) openHub()
        }

        // Home has drawn the stored photo on the way; the hub shows it again, then removes it.
        openHub()
        rule.onNodeWithContentDescription("Profilbild").assertExists()
        click("Entfernen")
        // Removing the photo asks for confirmation, and the dialog's own "Entfernen" button
        // confirms.
        rule.onNode(hasText("Entfernen") and hasAnyAncestor(isDialog())).performClick()
        waitGone("Entfernen")
        // Once removed, the store reports no image file.
        assertNull(store.profileImageFile())
    }
}
