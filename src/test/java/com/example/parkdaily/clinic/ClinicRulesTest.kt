/*
 * Checks ClinicAPI's rules apart from the UI: how plan times are normalised, which plan entries an
 * import skips, and how error answers and unreadable bodies turn into messages or fallbacks. The
 * HTTP cases run inside answering, which puts a server with one fixed answer on a free port,
 * points ClinicAPI at it for the block and stops it afterwards.
 */
package com.example.parkdaily.clinic

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.ClinicAPI
import com.example.parkdaily.data.DataStore
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationItem
import com.example.parkdaily.data.fetchConsent
import com.example.parkdaily.data.fetchDoctorMedPlans
import com.example.parkdaily.data.fetchDoctorMessages
import com.example.parkdaily.data.postSnapshot
import com.example.parkdaily.data.registerWithClinic
import com.example.parkdaily.data.updateConsent
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClinicRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** A server that gives every request the same answer. */
    private fun answering(code: Int, body: String, block: suspend () -> Unit) {
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            // The length sent is the encoded byte count, which for non-ASCII text is larger than
            // the string's length.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        ClinicAPI.setClinicApiBase(ctx, "http://localhost:${server.address.port}")
        // runBlocking lets the suspend block run in a plain test, and finally stops the server
        // even when an assertion inside the block fails.
        try { runBlocking { block() } } finally { server.stop(0) }
    }

    private suspend fun errorOf(call: suspend () -> Unit): String? =
        runCatching { call() }.exceptionOrNull().let { if (it is ClinicAPI.ClinicAPIError) it.message else "not a ClinicAPIError: $it" }

    @Test fun planTimesAreNormalisedToSortedDistinctClockTimes() {
        assertEquals(
            listOf("07:05", "08:00", "14:30", "20:00"),
            ClinicAPI.normalizeMedTimes(listOf("20.00 Uhr", "8", "08:00; 14:30", "7:05", "25:00", "8:61", "abends", "")),
        )
    }

    @Test fun importSkipsWhatIsStoredOrAlreadyInThePlanByNameAndDose() {
        val store = DataStore(ctx)
        store.saveMedication(MedicationItem(name = "Madopar", dose = "125 mg", times = listOf("08:00"), isLevodopa = true, drugClass = MedDrugClass.levodopa))
        val plan = ClinicAPI.DoctorMedPlan(resolvedPlan = ClinicAPI.MedPlanBody(listOf(
            ClinicAPI.PlanMedication(" MADOPAR ", "125 mg "),
            ClinicAPI.PlanMedication("Madopar", "250 mg", listOf("8")),
            ClinicAPI.PlanMedication("Pramipexol", "0,18 mg"),
            ClinicAPI.PlanMedication("pramipexol", "0,18 MG"),
            ClinicAPI.PlanMedication("", "5 mg"),
        )))
        val result = runBlocking { AppViewModel(ctx as Application).importDoctorMedPlan(plan) }
        assertEquals(AppViewModel.DoctorMedPlanImportResult(3, 2, listOf("Madopar", "Pramipexol", "Medikament")), result)
        assertEquals(listOf("125 mg", "250 mg", "0,18 mg", "5 mg"), store.medications().map { it.dose })
        // The imported 250 mg item is flagged as levodopa although its plan entry carries no such
        // flag.
        assertTrue(store.medications().first { it.dose == "250 mg" }.isLevodopa)
    }

    @Test fun errorBodiesGiveTheServersTextOrTheStatus() = answering(400, """{"error": "Code abgelaufen"}""") {
        // When the body has an error field, the message is the server's own text.
        assertEquals("Code abgelaufen", errorOf { ClinicAPI.updateConsent(ctx, ClinicAPI.ConsentFlags.DEFAULT) })
        // A failed connect returns a failed Result and leaves no identity behind.
        assertFalse(ClinicAPI.connectClinic(ctx, null, null).isSuccess)
        assertFalse(ClinicAPI.isConnected(ctx))
    }

    @Test fun aBodyThatIsNoErrorBodyGivesTheStatus() = answering(503, "<html>Service Unavailable</html>") {
        // A body that is not an error body gives an operation-specific text with the status code.
        assertEquals("Nachrichten laden fehlgeschlagen (503)", errorOf { ClinicAPI.fetchDoctorMessages(ctx) })
        assertEquals("Sync fehlgeschlagen (503)", errorOf { ClinicAPI.postSnapshot(ctx, "{}") })
    }

    @Test fun anUnreadableSuccessFallsBackOrSavesNothing() = answering(200, "<html>ok</html>") {
        // A 200 that cannot be parsed makes reads fall back to defaults or an empty list, makes
        // updateConsent return the flags it sent, and makes registration fail without storing an
        // identity.
        assertEquals(ClinicAPI.ConsentFlags.DEFAULT, ClinicAPI.fetchConsent(ctx))
        assertEquals(emptyList<ClinicAPI.DoctorMedPlan>(), ClinicAPI.fetchDoctorMedPlans(ctx))
        val sent = ClinicAPI.ConsentFlags(shareNotes = true)
        assertEquals(sent, ClinicAPI.updateConsent(ctx, sent))
        assertTrue(runCatching { ClinicAPI.registerWithClinic(ctx, "Erika") }.isFailure)
        assertFalse(ClinicAPI.isConnected(ctx))
    }
}
