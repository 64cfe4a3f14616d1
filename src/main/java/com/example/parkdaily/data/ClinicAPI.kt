package com.example.parkdaily.data

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Praxis-Verbindung: Identität und API-Adresse in SharedPreferences, JSON über HTTP.
 * Die Endpunkte stehen in den Erweiterungsdateien ClinicAPI*.kt.
 */
object ClinicAPI {
    /** Reserved name (RFC 2606): nothing answers until the API-URL setting points somewhere. */
    const val DEFAULT_API_BASE = "https://clinic.parkdaily.example"

    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("parkdaily_clinic", Context.MODE_PRIVATE)

    fun getClinicApiBase(context: Context): String =
        prefs(context).getString("pdc_api_base", null) ?: DEFAULT_API_BASE

    /** A blank value restores the default; a trailing slash is dropped. */
    fun setClinicApiBase(context: Context, base: String) {
        val clean = base.trim().trimEnd('/')
        prefs(context).edit().apply {
            if (clean.isEmpty()) remove("pdc_api_base") else putString("pdc_api_base", clean)
        }.apply()
    }

    data class Identity(val patientId: String?, val shareCode: String?, val displayName: String?)

    fun getClinicIdentity(context: Context): Identity = prefs(context).let {
        Identity(it.getString("pdc_patient_id", null), it.getString("pdc_share_code", null), it.getString("pdc_display_name", null))
    }

    fun isConnected(context: Context): Boolean = prefs(context).let {
        !it.getString("pdc_patient_id", null).isNullOrBlank() && !it.getString("pdc_device_secret", null).isNullOrBlank()
    }

    /** Forgets the identity; the API address stays. */
    fun clearClinicIdentity(context: Context) {
        prefs(context).edit()
            .remove("pdc_patient_id").remove("pdc_device_secret").remove("pdc_share_code").remove("pdc_display_name")
            .apply()
    }

    fun patientHeaders(context: Context): Map<String, String> = mapOf(
        "Content-Type" to "application/json",
        "X-Patient-Id" to prefs(context).getString("pdc_patient_id", null).orEmpty(),
        "X-Device-Secret" to prefs(context).getString("pdc_device_secret", null).orEmpty(),
    )

    /** Returns the status code and the response body (also for error codes); throws on I/O failure. */
    suspend fun http(url: String, method: String, headers: Map<String, String>, body: String? = null): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
                if (body != null) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                code to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
            } finally {
                conn.disconnect()
            }
        }

    /** Registers (after storing [apiBase] when given) and returns the new identity. */
    suspend fun connectClinic(context: Context, displayName: String?, apiBase: String?): Result<RegisterResponse> = runCatching {
        apiBase?.let { setClinicApiBase(context, it) }
        registerWithClinic(context, displayName?.trim()?.ifEmpty { null } ?: "Patient")
    }

    suspend fun markMessageRead(context: Context, id: String): Result<Unit> = runCatching { markDoctorMessageRead(context, id) }

    suspend fun syncPatientDay(context: Context, payload: SnapshotPayload): Result<Unit> = runCatching { postSnapshot(context, payload) }

    /** Today's data; the server keeps only the parts the patient's consent allows. */
    fun buildSnapshot(store: DataStore, dayPlans: List<DayPlan>, score: ScoreBreakdown, intakes: List<MedIntakeItem>): SnapshotPayload {
        val key = DailyPlanService.todayKey()
        val log = store.existingLog(key) ?: DailyLogItem(key)
        val meds = store.medications()
        val blocks = DailyPlanService.dayPlan(dayPlans)?.blocks.orEmpty()
        return SnapshotPayload(
            dateKey = key,
            score = score.total,
            meds = intakes.map { i ->
                val med = i.medication ?: meds.firstOrNull { it.id == i.medicationId }
                SnapshotIntake(med?.name ?: "Medikament", med?.dose.orEmpty(), i.originalTime, i.status.name, i.takenAt)
            },
            checkin = listOfNotNull(log.mood?.let { "mood" to it }, log.rigor?.let { "rigor" to it },
                log.tremor?.let { "tremor" to it }, log.freezing?.let { "freezing" to it }).toMap(),
            exercises = log.completedBlocks.map { id -> blocks.firstOrNull { it.blockId.name == id }?.label ?: id } +
                listOfNotNull(BlockID.balance.label.takeIf { log.balanceBlockDone == true }),
            notes = store.symptoms(key).map { it.text },
            waterMl = log.waterMl,
            streak = ScoringService.streak(store),
            questions = store.doctorQuestions().filter { !it.isAnswered }.map { it.text },
        )
    }

    /** "8:00", "8.30 Uhr", "20" or "08:00, 20:00" become sorted, distinct "HH:mm"; invalid parts are dropped. */
    fun normalizeMedTimes(times: List<String>): List<String> =
        MedicationWizardLogic.normalizeSuggestedTimes(times.flatMap { it.split(',', ';') }.map { t ->
            Regex("""(\d{1,2})(?:[:.](\d{2}))?(?:\s*Uhr)?""", RegexOption.IGNORE_CASE).matchEntire(t.trim())
                ?.let { m -> "%02d:%s".format(m.groupValues[1].toInt(), m.groupValues[2].ifEmpty { "00" }) } ?: t
        })

    class ClinicAPIError(message: String) : Exception(message)

    @Serializable data class ErrorBody(val error: String? = null)

    @Serializable
    data class ConsentFlags(
        val shareScore: Boolean = false,
        val shareMeds: Boolean = false,
        val shareCheckin: Boolean = false,
        val shareExercises: Boolean = false,
        val shareNotes: Boolean = false,
        val shareWater: Boolean = false,
        val shareStreak: Boolean = false,
        val shareQuestions: Boolean = false,
    ) {
        companion object { val DEFAULT = ConsentFlags() }
    }

    @Serializable data class ConsentResponse(val consent: ConsentFlags? = null)

    @Serializable data class MessagesResponse(val messages: List<DoctorMessage>? = null)

    @Serializable
    data class DoctorMessage(val id: String, val clinicName: String? = null, val body: String = "", val isUnread: Boolean = true)

    @Serializable data class MedPlansResponse(val plans: List<DoctorMedPlan>? = null)

    /** The server sends the plan as JSON text ([planJson]); [resolvedPlan] holds it decoded. */
    @Serializable
    data class DoctorMedPlan(
        val id: String = "",
        val title: String = "",
        val createdAt: String = "",
        val planJson: String? = null,
        val resolvedPlan: MedPlanBody? = null,
    ) {
        fun resolvedPlan(): MedPlanBody = resolvedPlan
            ?: planJson?.let { runCatching { json.decodeFromString(MedPlanBody.serializer(), it) }.getOrNull() }
            ?: MedPlanBody()
    }

    @Serializable data class MedPlanBody(val medications: List<PlanMedication> = emptyList())

    @Serializable data class PlanMedication(val name: String = "", val dose: String = "", val times: List<String> = emptyList())

    @Serializable data class RegisterBody(val displayName: String)

    @Serializable
    data class RegisterResponse(val patientId: String, val deviceSecret: String, val shareCode: String, val displayName: String? = null)

    @Serializable data class SnapshotIntake(val name: String, val dose: String, val time: String, val status: String, val takenAt: Long?)

    /** One key per consent switch: score, meds, checkin, exercises, notes, waterMl, streak, questions. */
    @Serializable
    data class SnapshotPayload(
        val dateKey: String,
        val score: Int,
        val meds: List<SnapshotIntake>,
        val checkin: Map<String, Int>,
        val exercises: List<String>,
        val notes: List<String>,
        val waterMl: Int,
        val streak: Int,
        val questions: List<String>,
    )
}
