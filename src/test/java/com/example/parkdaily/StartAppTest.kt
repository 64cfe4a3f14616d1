/*
 * Launches MainActivity under Robolectric in three starting states and checks which screen comes
 * up first. Each test opens its own ActivityScenario and closes it through use. Whatever DataStore
 * holds before the launch decides the route: no saved profile leads to onboarding, and a completed
 * one leads to the main tabs. The native graphics mode set on the class lets the first test draw
 * the real decor view into a bitmap.
 */
package com.example.parkdaily

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.speech.RecognizerIntent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.UserProfile
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: MainActivity from the launcher intent. The first test is also the README's start
 * command; it writes a screenshot of the first screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartAppTest {
    /**
     * An empty rule starts no activity itself; it only finds the Compose content of whatever
     * activity the tests launch.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Defaults to the launcher intent, so the start is the one a user gets; the !! throws if the
     * package declares no launcher activity.
     */
    private fun launch(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!) =
        ActivityScenario.launch<MainActivity>(intent)

    /**
     * Polls for up to 30 seconds for at least one node with exactly this text, and throws a
     * timeout error if none appears.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun freshInstallOpensOnboarding() {
        launch().use { scenario ->
            waitFor("Willkommen!")
            rule.onNodeWithText("Schritt 1 von 6").assertExists()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size; with the class qualifiers, 411
                // by 891 dp at xxhdpi's factor of 3, that is 1233 by 2673 pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // A relative path, resolved against the test process's working directory; the
                // target directory must already exist or opening the stream fails.
                val file = File("target/start-screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                assertTrue(file.length() > 0)
            }
        }
    }

    @Test fun completedProfileOpensMain() {
        DataStore(context).saveProfile(UserProfile(patientFirstName = "Anna", completedProfile = true))
        launch().use {
            waitFor("Meds")
            rule.onNodeWithText("Willkommen!").assertDoesNotExist()
        }
    }

    @Test fun reminderOpensMedsTabAndShortcutStartsVoiceLog() {
        DataStore(context).saveProfile(UserProfile(completedProfile = true))
        launch(Intent(context, MainActivity::class.java).putExtra("tab", "meds")).use { waitFor("Medikamente") }
        launch(Intent(MainActivity.ACTION_VOICE_LOG).setClass(context, MainActivity::class.java)).use { scenario ->
            waitFor("Medikamente")
            scenario.onActivity { activity ->
                assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(activity).nextStartedActivityForResult.intent.action)
            }
        }
    }
}
