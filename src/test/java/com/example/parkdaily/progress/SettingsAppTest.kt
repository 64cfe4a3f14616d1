/*
 * Tests Settings inside MainActivity, started by ActivityScenario; the launch helper sets a
 * pending-open flag on the view model, such as settings or SOS, so the app routes there itself.
 * Results are read back from the DataStore, from NotificationService, from AccessibilityPrefs
 * after a relaunch, from intents started on the application shadow and from the latest toast.
 * Document pickers are answered by taking the activity's started-for-result intent and replying
 * with a file URI.
 */
package com.example.parkdaily.progress

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.viewModels
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.MainActivity
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.NotificationService
import com.example.parkdaily.data.UserProfile
import com.example.parkdaily.theme.AccessibilityPrefs
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The Settings screen's jobs, opened the way the app opens it; the document picker answers through its activity result. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured for real, so large text shows in the layout
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SettingsAppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val store = DataStore(ctx)

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // Top-bar buttons have no scroll parent to scroll in.
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * The profile is written only when missing, so a profile a test saved beforehand, with
     * caregiver details, is kept. The request then runs against the launched activity's view
     * model.
     */
    private fun launch(request: (AppViewModel) -> Unit): ActivityScenario<MainActivity> {
        if (!store.profile().completedProfile) store.saveProfile(UserProfile(completedProfile = true))
        return ActivityScenario.launch(MainActivity::class.java).also { s -> s.onActivity { request(it.viewModels<AppViewModel>().value) } }
    }

    /**
     * A caregiver saved in Settings must make an SMS PendingIntent available for a reminder and
     * put a call button on the SOS screen. That button must dial the number with its space
     * removed: "030 1234567" ends as "0301234567".
     */
    @Test fun caregiverSavedInSettingsIsCalledFromSosAndOfferedByTheReminder() {
        launch { it.pendingOpenSos = true }
        waitFor("Notfallkontakt fehlt")
        click("Einstellungen öffnen")
        rule.onNodeWithText("Name der Bezugsperson").performTextInput("Anna")
        rule.onNodeWithText("Telefonnummer").performTextInput("030 1234567")
        click("Kontakt speichern")
        assertNotNull(NotificationService.caregiverSmsPendingIntent(ctx, 7, store.profile(), "Madopar", 75))
        click("Zurück")
        waitFor("Anna anrufen")
        click("Anna anrufen")
        val dial = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertTrue(dial.data.toString(), dial.data.toString().endsWith("0301234567"))
    }

    @Test fun waterGoalSetInSettingsIsTheNutritionTarget() {
        launch { it.pendingOpenSettings = true }
        waitFor("2000 ml")
        // From the 2000 ml default, two presses give 2500, so each step is 250 ml; the nutrition
        // screen then shows the full goal still open.
        click("+"); click("+")
        waitFor("2500 ml")
        assertEquals(2500, store.waterGoalMl)
        click("Zurück")
        click("Ernährung")
        waitFor("Noch 2500 ml")
    }

    @Test fun largeTextAndLargeControlsGrowTextAndTouchTargetsAndStayAfterARestart() {
        val dp = ctx.resources.displayMetrics.density
        // The row height is converted from px to dp by dividing by the density. The text height is
        // taken from the unmerged tree, so it measures the text node rather than the merged row.
        fun rowDp(label: String) = rule.onNodeWithText(label).fetchSemanticsNode().size.height / dp
        fun textPx(label: String) = rule.onNodeWithText(label, useUnmergedTree = true).fetchSemanticsNode().size.height
        val first = launch { it.pendingOpenSettings = true }
        waitFor("Große Schrift")
        val smallText = textPx("Große Schrift")
        // 56 dp with the defaults, 64 dp with large controls; the 0.5 tolerance absorbs px
        // rounding.
        assertEquals(56f, rowDp("Große Bedienelemente"), 0.5f)
        click("Große Bedienelemente")
        click("Große Schrift")
        rule.waitForIdle()
        assertEquals(64f, rowDp("Große Bedienelemente"), 0.5f)
        assertTrue(textPx("Große Schrift") > smallText)
        // Closing and relaunching shows that both settings are read back from storage, not held in
        // memory.
        first.close()
        launch { it.pendingOpenSettings = true }
        waitFor("Große Schrift")
        assertEquals(64f, rowDp("Große Bedienelemente"), 0.5f)
        assertTrue(textPx("Große Schrift") > smallText)
        assertTrue(AccessibilityPrefs.largeText(ctx) && AccessibilityPrefs.largeControls(ctx))
    }

    /**
     * A backup of the profile and a 2500 ml goal is saved to a file. The test then changes both on
     * the open screen, with one minus press giving 2250, and restores them from the file. Saving
     * the contact again after the restore stores whatever the fields now hold, so the assertion
     * proves that the fields were refreshed. A plain text file must be refused, leaving the
     * caregiver unchanged.
     */
    @Test fun backupToAFileRestoresFromItAndAFileThatIsNoBackupIsRefused() {
        store.saveProfile(UserProfile(completedProfile = true, caregiverName = "Anna", caregiverPhone = "0301234"))
        store.waterGoalMl = 2500
        val s = launch { it.pendingOpenSettings = true }
        // Clicks the button that starts the picker for a result, checks the intent action, then
        // answers RESULT_OK with the given URI.
        fun pick(button: String, action: String, uri: Uri) {
            click(button)
            s.onActivity { a ->
                val request = shadowOf(a).nextStartedActivityForResult.intent
                assertEquals(action, request.action)
                shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
            }
        }
        // Idling lets the toast, which the picker's work posts to the main thread, show.
        fun toast(text: String) = rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

        // One file under filesDir serves as the create target for the backup and as the open
        // source for the restore.
        val file = Uri.fromFile(File(ctx.filesDir, "parkdaily.json"))
        waitFor("Sicherung speichern")
        pick("Sicherung speichern", Intent.ACTION_CREATE_DOCUMENT, file)
        toast("Sicherung gespeichert")

        // Changed on the open screen, then restored there: its fields show the restored values.
        rule.onNodeWithText("Name der Bezugsperson").performTextReplacement("Bernd")
        click("Kontakt speichern")
        click("−")
        waitFor("2250 ml")
        pick("Sicherung wiederherstellen", Intent.ACTION_OPEN_DOCUMENT, file)
        toast("Daten wiederhergestellt")
        waitFor("2500 ml")
        waitFor("Anna")
        click("Kontakt speichern")
        assertEquals("Anna" to "0301234", store.profile().run { caregiverName to caregiverPhone })
        assertEquals(2500, store.waterGoalMl)

        // Readable text that is no backup, so the refusal depends on the file's content.
        val other = File(ctx.filesDir, "notiz.txt").apply { writeText("Einkaufsliste: Brot") }
        pick("Sicherung wiederherstellen", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(other))
        toast("Keine gültige ParkDaily-Sicherung")
        assertEquals("Anna", store.profile().caregiverName)
    }

    @Test fun privacyPageOpensFromSettings() {
        launch { it.pendingOpenSettings = true }
        waitFor("Datenschutz & Rechtliches")
        click("Datenschutz & Rechtliches")
        waitFor("Rechtliches")
        rule.onNodeWithText("ParkDaily ist kein Medizinprodukt", substring = true).assertExists()
    }
}
