/*
 * Runs each job of the clinic screen through the real app against a local ClinicServer, and checks
 * both what the screen shows and what the server recorded. JUnit builds a fresh instance per test,
 * so every test gets its own temp data file and its own server on a free port. setUp saves a
 * completed profile, which keeps the app out of onboarding, and points ClinicAPI at that server
 * before anything launches. Tests either connect through the UI or register directly with
 * ClinicAPI first so the screen opens already connected, then click by the German on-screen texts.
 */
package com.example.parkdaily.clinic

import android.content.Context
import androidx.activity.viewModels
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.MainActivity
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.ClinicAPI
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.SymptomEntry
import com.example.parkdaily.data.UserProfile
import com.example.parkdaily.data.registerWithClinic
import com.example.parkdaily.data.updateConsent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each job of the clinic screen, from the running app against the stand-in clinic server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ClinicJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val store = DataStore(ctx)
    private val dataFile = File.createTempFile("clinic-data", ".json")
    /**
     * Port 0 lets the system pick a free port, which is read back with port(); the server answers
     * from dataFile, which clinicLeaves rewrites.
     */
    private val server = ClinicServer.start(0, dataFile.toPath())

    @Before fun setUp() {
        store.saveProfile(UserProfile(patientFirstName = "Erika", completedProfile = true))
        // Must come before every launch, since the app's clinic calls go to the base stored for
        // this context.
        ClinicAPI.setClinicApiBase(ctx, "http://localhost:${server.port()}")
    }

    @After fun tearDown() = server.stop()

    /**
     * Substring matching is for texts that carry a variable tail, such as the connected heading or
     * an error detail.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun register(): ClinicAPI.RegisterResponse = runBlocking { ClinicAPI.registerWithClinic(ctx, "Erika") }

    /** What the clinic left for this share code, as the stand-in server reads it. */
    private fun clinicLeaves(shareCode: String, entry: String) = dataFile.writeText("""{"patients": {"$shareCode": $entry}}""")

    private fun openClinic(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { s ->
        s.onActivity { it.viewModels<AppViewModel>().value.pendingOpenClinic = true }
        waitFor("Praxis verbinden")
    }

    private fun openClinicFromHub(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        waitFor("DEIN PROFIL")
        click("DEIN PROFIL")
        waitFor("Praxis / Neurologe")
    }

    /**
     * Indexes follow the on-screen order of toggleable nodes; the tests treat 0 as the score, 1 as
     * medications and 5 as water.
     */
    private fun consentSwitch(index: Int) = rule.onAllNodes(isToggleable())[index]

    @Test fun connectShowsTheShareCodeAlsoOnTheProfileHubAndAfterRestart() {
        val first = openClinicFromHub()
        click("Praxis / Neurologe")
        waitFor("Nicht verbunden")
        click("Mit Praxis verbinden")
        waitFor("Verbunden: ", substring = true)
        // The identity is read from local storage after the UI connected, and the server must hold
        // a patient under that id with the name that was sent.
        val id = ClinicAPI.getClinicIdentity(ctx)
        assertEquals("Erika", server.patient(id.patientId).displayName)
        rule.onNodeWithText("Freigabe-Code: ${id.shareCode}").assertExists()
        rule.onNodeWithText("Zurück").performClick()
        waitFor("Verbunden · Code ${id.shareCode}")

        // Closing destroys the activity, and the relaunch shows that the connection and share code
        // are read back from storage.
        first.close()
        openClinicFromHub()
        waitFor("Verbunden · Code ${id.shareCode}")
        click("Praxis / Neurologe")
        waitFor("Freigabe-Code: ${id.shareCode}")
    }

    @Test fun consentSwitchesAreSavedOnTheServerAndReadBack() {
        val id = register()
        runBlocking { ClinicAPI.updateConsent(ctx, ClinicAPI.ConsentFlags(shareScore = true)) }
        val first = openClinic()
        // The consent arrives from the server after the screen appears, so the check is retried
        // until switch 0 reflects the shareScore set before launch.
        rule.waitUntil(10_000) { runCatching { consentSwitch(0).assertIsOn() }.isSuccess }
        // Score off; Medikamente and Wasser on.
        for (i in listOf(0, 1, 5)) consentSwitch(i).performScrollTo().performClick()
        click("Freigaben speichern")
        waitFor("Freigaben gespeichert.")
        // Switch 0 went from on to off, and switches 1 and 5 from off to on, so exactly the
        // medications and water flags are true on the server.
        assertEquals(setOf("shareMeds", "shareWater"), server.patient(id.patientId).consent.filterValues { it == true }.keys)

        first.close()
        openClinic()
        rule.waitUntil(10_000) { runCatching { consentSwitch(1).assertIsOn() }.isSuccess }
        consentSwitch(0).assertIsOff()
        consentSwitch(5).assertIsOn()
    }

    @Test fun doctorMessagesAreListedAndOneIsMarkedRead() {
        val id = register()
        clinicLeaves(id.shareCode, """{"messages": [{"id": "m1", "clinicName": "Praxis Süd", "body": "Bitte Blutwerte mitbringen"},
            {"id": "m2", "body": "Termin am Freitag"}]}""")
        openClinic()
        waitFor("2 ungelesen")
        rule.onNodeWithText("Bitte Blutwerte mitbringen").assertExists()
        rule.onNodeWithText("Praxis Süd").assertExists()
        // The first button belongs to the first message, so only its id reaches the server's read
        // set and the unread count drops from 2 to 1.
        rule.onAllNodesWithText("Als gelesen")[0].performScrollTo().performClick()
        waitFor("1 ungelesen")
        assertEquals(setOf("m1"), server.patient(id.patientId).readMessageIds)
    }

    @Test fun aDoctorsPlanIsImportedSkippingDuplicates() {
        store.saveMedication(MedicationItem(name = "Madopar", dose = "125 mg", times = listOf("08:00"), isLevodopa = true, drugClass = MedDrugClass.levodopa))
        val id = register()
        // The first entry matches the stored item once name and dose are trimmed and compared
        // without case, so it counts as already in the plan. The second entry's '20.00 Uhr' and
        // '8' become 08:00 and 20:00. The third entry's single comma-joined string splits into two
        // times.
        clinicLeaves(id.shareCode, """{"medPlans": [{"id": "p1", "title": "Plan vom 3. März", "createdAt": "2025-03-03", "medications": [
            {"name": " madopar ", "dose": "125 MG", "times": ["8:00"]},
            {"name": "Pramipexol", "dose": "0,18 mg", "times": ["20.00 Uhr", "8"]},
            {"name": "Amantadin", "dose": "100 mg", "times": ["08:00, 14:00"]}]}]}""")
        openClinic()
        waitFor("Plan vom 3. März")
        click("Prüfen & übernehmen")
        waitFor("3 Medikamente · 2 neu")
        rule.onNodeWithText("Bereits im Plan").assertExists()
        rule.onNodeWithText("08:00 · 20:00").assertExists()
        // Closing is tapped while the import runs: the import finishes first.
        val import = rule.onNodeWithText("2 Medikamente übernehmen").performScrollTo()
        // The close button's centre minus the import button's top-left is that centre in the
        // import node's own coordinates, so the gesture's second click lands on Schließen right
        // after the first click hits import.
        val close = rule.onNodeWithText("Schließen").fetchSemanticsNode().boundsInRoot.center
        val importAt = import.fetchSemanticsNode().boundsInRoot.topLeft
        import.performTouchInput { click(); click(close - importAt) }
        waitFor("2 neu · 1 übersprungen")
        // The stored item stays first, and the two new ones follow in plan order with normalised
        // times.
        assertEquals(
            listOf("Madopar" to listOf("08:00"), "Pramipexol" to listOf("08:00", "20:00"), "Amantadin" to listOf("08:00", "14:00")),
            store.medications().map { it.name to it.times },
        )
    }

    @Test fun todaysDataIsPostedAsConsented() {
        val id = register()
        runBlocking { ClinicAPI.updateConsent(ctx, ClinicAPI.ConsentFlags(shareScore = true, shareWater = true)) }
        val today = DailyPlanService.todayKey()
        // Mood and a symptom are recorded too but have no consent, so they must stay out of the
        // snapshot.
        store.updateLog(today) { it.waterMl = 750; it.mood = 4 }
        store.saveSymptom(SymptomEntry(dateKey = today, text = "Zittern links"))
        openClinic()
        click("Tagesdaten jetzt senden")
        waitFor("Gesendet (nur mit Code lesbar).")
        val held = server.patient(id.patientId).snapshots[today]!!
        assertEquals(listOf("dateKey", "score", "waterMl"), held.keys.toList())
        // The server's map holds the number as a Long, so the expected value is 750L.
        assertEquals(750L, held["waterMl"])
    }

    @Test fun disconnectForgetsTheIdentity() {
        val id = register()
        openClinic()
        waitFor("Freigabe-Code: ${id.shareCode}")
        click("Verbindung trennen")
        waitFor("Nicht verbunden")
        assertFalse(ClinicAPI.isConnected(ctx))
        assertNull(ClinicAPI.getClinicIdentity(ctx).shareCode)
    }

    @Test fun anErrorAnswerAndAServerThatIsNotListeningShowTheirMessages() {
        register()
        // A wrong device secret written straight into ClinicAPI's preferences must make the next
        // call fail with the unknown-device message.
        ClinicAPI.prefs(ctx).edit().putString("pdc_device_secret", "veraltet").commit()
        openClinic()
        click("Freigaben speichern")
        waitFor("Unbekanntes Gerät – bitte neu verbinden")

        // Starting a server and stopping it at once gives a port nothing listens on, so the next
        // call cannot connect; the message's detail varies, hence the substring match.
        val deadPort = ClinicServer.start(0, null).let { val port = it.port(); it.stop(); port }
        ClinicAPI.setClinicApiBase(ctx, "http://localhost:$deadPort")
        click("Tagesdaten jetzt senden")
        waitFor("Verbindung fehlgeschlagen", substring = true)
    }
}
