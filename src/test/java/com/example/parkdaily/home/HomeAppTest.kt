/*
 * Launches MainActivity end to end under Robolectric and checks first-run onboarding, the Home
 * screen's cards and navigation, and the Health Connect import. Before each test Health Connect is
 * marked unavailable and the process-wide step service is reset. Each test then seeds DataStore
 * before launch, so Home shows that stored data plus fake sensor or Health Connect data. Results
 * are checked on screen and again through DataStore.
 */
package com.example.parkdaily.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.MainActivity
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.HomeFocusLogic
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.StepSensorService
import com.example.parkdaily.data.UserProfile
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class HomeAppTest {
    /**
     * An empty compose rule, because each test launches the activity itself through
     * ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val store = DataStore(ctx)

    @Before fun freshDevice() {
        HealthConnectClient.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        // The step service is one per process; each test brings its own application.
        StepSensorService::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * The 30 s limit covers a full activity start.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Stores a finished profile with a first name before launch; the greeting for that name shows
     * that Home has loaded.
     */
    private fun launchWithProfile(): ActivityScenario<MainActivity> {
        store.saveProfile(UserProfile(patientFirstName = "Erika", completedProfile = true))
        return ActivityScenario.launch(MainActivity::class.java).also { waitFor(HomeFocusLogic.greeting("Erika")) }
    }

    @Test fun firstStartWalksOnboardingSavesProfileAndNextStartOpensMain() {
        val first = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Willkommen!")
        // Onboarding runs in order: name, medication, Health Connect, step goal, diagnosis age,
        // then a summary.
        rule.onNodeWithText("Wie dürfen wir dich nennen? (Vorname)").performTextInput("Erika")
        rule.onNodeWithText("Weiter").performClick()
        rule.onNodeWithText("Medikament").performTextInput("Madopar")
        rule.onNodeWithText("Dosis").performTextInput("125 mg")
        rule.onNodeWithText("Medikament hinzufügen").performClick()
        // With no time entered, the form uses 08:00.
        rule.onNodeWithText("✓ Madopar 125 mg · 08:00").assertExists()
        rule.onNodeWithText("Weiter").performClick()
        rule.onNodeWithText("Health Connect ist auf diesem Gerät nicht verfügbar", substring = true).assertExists()
        rule.onNodeWithText("Weiter").performClick()
        rule.onNodeWithText("8000").performClick()
        rule.onNodeWithText("Weiter").performClick()
        rule.onNodeWithText("Alter bei Diagnose").performTextInput("45")
        rule.onNodeWithText("Weiter").performClick()
        rule.onNodeWithText("Name: Erika").assertExists()
        rule.onNodeWithText("Los geht's").performClick()

        waitFor(HomeFocusLogic.greeting("Erika"))
        // Waits because the profile is written asynchronously after the last tap.
        rule.waitUntil(5_000) { store.profile().completedProfile }
        val p = store.profile()
        assertEquals("Erika" to 45, p.patientFirstName to p.diagnosisAge)
        assertEquals(8000, store.getStepGoal())
        // Only name and dose were typed, yet the stored medication carries the levodopa class.
        assertEquals(listOf("Madopar" to MedDrugClass.levodopa), store.medications().map { it.name to it.drugClass })

        first.close()
        // The second launch goes straight to Home because the stored profile is marked completed.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(HomeFocusLogic.greeting("Erika"))
            assertTrue(rule.onAllNodesWithText("Willkommen!").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test fun homeShowsTheDayCountsStepsAndOpensItsDestinations() {
        // A dose at 23:59 still lies ahead at almost any time the test runs, so it is the next
        // intake and counts as one open.
        store.saveMedication(MedicationItem(name = "Madopar", dose = "125 mg", times = listOf("23:59"), isLevodopa = true, drugClass = MedDrugClass.levodopa))
        val sensors = shadowOf(ctx.getSystemService(SensorManager::class.java))
        // The step-counter sensor is registered before launch so the step service finds it.
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also { sensors.addSensor(it) }
        val scenario = launchWithProfile()
        waitFor("Nächste Einnahme: Madopar um 23:59", substring = true)
        rule.onNodeWithText("1 offen").assertExists()
        waitFor("Health Connect ist auf diesem Gerät nicht verfügbar", substring = true)

        // The daily assessment follows the check-in that the focus card asks for.
        rule.onNodeWithText("Nach dem Tages-Check-in", substring = true).assertExists()
        rule.onNodeWithText("Check-in starten").performScrollTo().performClick()
        // Saving the check-in with untouched values gives a mid-range mood in the assessment.
        rule.onNodeWithText("Speichern").performClick()
        waitFor("Die Stimmung ist im mittleren Bereich.", substring = true)

        // Typed by hand while the sensor has not counted yet, then the sensor counts on from there.
        rule.onNodeWithText("Bewegung").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("3456")
        rule.onNodeWithText("Speichern").performClick()
        waitFor("3456")
        rule.onNodeWithText("Manuell").assertExists()
        // The first reading, 10,000, only sets the counter's baseline; the second adds 250 steps
        // to the typed 3,456, giving 3,706.
        for (v in listOf(10_000f, 10_250f)) sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(v)).build())
        waitFor("3706")
        rule.onNodeWithText("Schrittzähler").assertExists()

        // Goes back through the activity's dispatcher so Home is shown again before the next card
        // is opened.
        val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
        rule.onNodeWithText("Morgen-Mobilisation").performScrollTo().performClick()
        waitFor("Schritt 1 von", substring = true); back()
        rule.onNodeWithText("DEIN PROFIL").performScrollTo().performClick()
        waitFor("Mehr Funktionen"); back()
        rule.onNodeWithText("SOS").performScrollTo().performClick()
        waitFor("Hilfe anfordern")
    }

    @Test fun healthConnectCardReadsAndStoresStepsSleepAndHeartRateAfterPermission() {
        // Available for this test only; the @Before method resets it for the others.
        HealthConnectClient.sdkStatus = HealthConnectClient.SDK_AVAILABLE
        val zone = ZoneId.systemDefault()
        val midnight = LocalDate.now(zone).atStartOfDay(zone).toInstant()
        val now = Instant.now()
        runBlocking {
            HealthConnectClient.getOrCreate(ctx).run {
                // Permissions are revoked first so the card offers a connection instead of reading
                // at once.
                permissionController.revokeAllPermissions()
                // Seeds 4,321 steps at today's midnight, an 8 h sleep session ending two hours ago
                // and two heart-rate samples of 70 and 74.
                insertRecords(listOf(
                    StepsRecord(midnight, midnight.plusMillis(1), 4321),
                    SleepSessionRecord(now.minus(Duration.ofHours(10)), now.minus(Duration.ofHours(2))),
                    HeartRateRecord(midnight, midnight.plusMillis(1), listOf(HeartRateRecord.Sample(midnight, 70), HeartRateRecord.Sample(midnight, 74))),
                ))
            }
        }
        val scenario = launchWithProfile()
        val offer = "Health Connect verbinden — dann zählen Schritte automatisch"
        waitFor(offer, substring = true)
        rule.onNodeWithText("Mit Health Connect verbinden").performScrollTo().performClick()
        // Health Connect's own permission screen answers: everything asked for is granted.
        scenario.onActivity { act ->
            val asked = shadowOf(act).nextStartedActivityForResult.intent
            assertEquals(PermissionController.ACTION_REQUEST_PERMISSIONS, asked.action)
            // The OK result carries the request's own extras back to the app.
            shadowOf(act).receiveResult(asked, Activity.RESULT_OK, Intent().putExtras(asked))
        }
        waitFor("4321")
        // The Bewegung card above takes the steps at once, without leaving Home.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Bewegung 4321 von 6000 Schritten, Quelle Health Connect").fetchSemanticsNodes().isNotEmpty() }
        // Once connected, the offer line is gone.
        rule.onNodeWithText(offer, substring = true).assertDoesNotExist()
        // The 8 h session shows as 8h 0m, and the two samples average to 72 bpm.
        rule.onNodeWithText("8h 0m").assertExists()
        rule.onNodeWithText("72 bpm").assertExists()
        val today = DailyPlanService.todayKey()
        rule.waitUntil(5_000) { store.allHeartRates()[today] == 72L }
        // 480 is the 8 h of sleep in minutes.
        assertEquals(4321L to 480L, store.steps(today) to store.allSleepMinutes()[today])
    }
}
