/*
 * Tests the rules behind the screens by calling the services directly, with no UI: the protein
 * warning window around Levodopa doses, phone number cleanup for SOS and the intents built from
 * it, the SOS message text, and the text summary of the day. Robolectric supplies Uri, Intent and
 * an application context for DataStore.
 */
package com.example.parkdaily.screens

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.data.DailyPlanService
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.EmergencySOSService
import com.example.parkdaily.data.ExportService
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.NotificationService
import com.example.parkdaily.data.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensRulesTest {

    /**
     * The window is inclusive: 60 minutes before or after a dose warns, while 61 minutes (13:01 or
     * 10:59) does not. An unparseable dose time is skipped, so the 12:00 dose still matches. An
     * unparseable meal time or an empty dose list gives no warning.
     */
    @Test fun proteinWarningCoversOneHourEitherSideOfALevodopaDose() {
        assertEquals("Achtung: Proteinreiche Mahlzeit um 13:00 liegt nur 60 Min. von Levodopa (12:00) entfernt.",
            NotificationService.proteinWarning(listOf("08:00", "12:00"), "13:00"))
        assertEquals("Achtung: Proteinreiche Mahlzeit um 11:00 liegt nur 60 Min. von Levodopa (12:00) entfernt.",
            NotificationService.proteinWarning(listOf("kaputt", "12:00"), "11:00"))
        assertNull(NotificationService.proteinWarning(listOf("12:00"), "13:01"))
        assertNull(NotificationService.proteinWarning(listOf("12:00"), "10:59"))
        assertNull(NotificationService.proteinWarning(listOf("12:00"), "mittags"))
        assertNull(NotificationService.proteinWarning(emptyList(), "12:00"))
    }

    @Test fun sosPhoneNeedsSixDigitsAndTheIntentsUseThem() {
        // Spaces, parentheses and hyphens are dropped and the leading + is kept, giving 12 digits
        // here.
        assertEquals("+491701234567", EmergencySOSService.phoneDigits(" +49 (170) 123-4567"))
        // "110 12" has only five digits, below the six required, so the result is null.
        assertNull(EmergencySOSService.phoneDigits("110 12"))
        assertNull(EmergencySOSService.phoneDigits(null))
        // Four digits are not enough, so neither a call intent nor an SMS intent is built.
        val none = UserProfile(caregiverPhone = "12 34")
        assertNull(EmergencySOSService.callCaregiverIntent(none))
        assertNull(EmergencySOSService.smsIntent(none, "Hilfe"))
        // "0170 / 123 45" reduces to nine digits, which is enough, and the message goes into the
        // sms_body extra.
        val sms = EmergencySOSService.smsIntent(UserProfile(caregiverPhone = "0170 / 123 45"), "Hilfe")!!
        assertEquals(Uri.parse("smsto:017012345") to "Hilfe", sms.data to sms.getStringExtra("sms_body"))
        val share = EmergencySOSService.shareIntent(ApplicationProvider.getApplicationContext(), "Hilfe")
        assertEquals(Intent.ACTION_CHOOSER, share.action)
    }

    @Test fun sosMessageNamesTheCaregiverAndTheLocationOrAsksForACallback() {
        // The caregiver name is trimmed before it goes into the greeting. A blank name leaves the
        // greeting without any name.
        val anna = UserProfile(caregiverName = " Anna ")
        // Coordinates are rounded to five decimals: 52.520008 becomes 52.52001 and 13.404954
        // becomes 13.40495. An accuracy of 12.7 is shown as ±12 m.
        assertEquals("Hallo Anna, ich brauche Hilfe (ParkDaily SOS). Mein ungefährer Standort: " +
            "https://maps.google.com/?q=52.52001,13.40495 (±12 m) Bitte melde dich.",
            EmergencySOSService.sosMessage(anna, 52.520008, 13.404954, 12.7f))
        // With an accuracy of 5000 m the location is still given, but the ± part is left out.
        assertEquals("Hallo Anna, ich brauche Hilfe (ParkDaily SOS). Mein ungefährer Standort: " +
            "https://maps.google.com/?q=52.52001,13.40495 Bitte melde dich.",
            EmergencySOSService.sosMessage(anna, 52.520008, 13.404954, 5000f))
        // A missing longitude counts as no location, so the message asks for a callback instead.
        assertEquals("Hallo, ich brauche Hilfe (ParkDaily SOS). Standort konnte nicht ermittelt werden – " +
            "bitte zurückrufen. Bitte melde dich.",
            EmergencySOSService.sosMessage(UserProfile(caregiverName = "  "), 52.5, null, null))
    }

    @Test fun todaySummaryCountsIntakesListsOpenOnesAndExercises() {
        val store = DataStore(ApplicationProvider.getApplicationContext())
        val key = DailyPlanService.todayKey()
        // With no medication stored, the summary says so.
        assertTrue(ExportService.buildTodaySummary(store, emptyList()).lines().contains("Keine Medikamente eingetragen."))

        // Times of 00:00 and 23:59 always fall on today, whatever the clock says.
        val med = MedicationItem(name = "Madopar", dose = "125 mg", times = listOf("00:00", "23:59"), isLevodopa = true, drugClass = MedDrugClass.levodopa)
        store.saveMedication(med)
        // A saved medication without scheduled intakes gives the "nothing planned" line, so the
        // summary counts intakes, not medication times.
        assertTrue(ExportService.buildTodaySummary(store, emptyList()).lines().contains("Keine Einnahmen für heute geplant."))
        store.scheduleIntakes(key, store.medications())
        store.markIntakeTaken(store.intakes(key).first().id, null)
        store.updateLog(key) { it.completedBlocks = listOf("big"); it.balanceBlockDone = true }

        val lines = ExportService.buildTodaySummary(store, emptyList()).lines()
        assertEquals(listOf("ParkDaily — Heute im Überblick", "Datum: $key"), lines.take(2))
        val meds = lines.indexOf("=== MEDIKAMENTE HEUTE ===")
        // One of the two intakes is taken, and the 23:59 dose is listed as still open.
        assertEquals(listOf("Eingenommen: 1/2", "Noch offen:", "- Madopar 125 mg um 23:59"), lines.subList(meds + 1, meds + 4))
        assertTrue(lines.containsAll(listOf("Erledigt: big", "Balance: erledigt")))
        // No check-in was recorded, so its section is left out entirely.
        assertFalse(lines.contains("=== CHECK-IN ==="))
        assertEquals("Geteilt aus ParkDaily. Keine ärztliche Diagnose.", lines.last())
    }
}
