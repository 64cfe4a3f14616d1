/*
 * Fetches the doctor's medication plans with GET, throws ClinicAPIError on non-2xx, and returns
 * copies of the plans with their resolved form filled in.
 */
package com.example.parkdaily.data

import android.content.Context
import com.example.parkdaily.data.ClinicAPI.ClinicAPIError
import com.example.parkdaily.data.ClinicAPI.DoctorMedPlan
import com.example.parkdaily.data.ClinicAPI.ErrorBody
import com.example.parkdaily.data.ClinicAPI.MedPlansResponse

suspend fun ClinicAPI.fetchDoctorMedPlans(context: Context): List<DoctorMedPlan> {
    val base    = getClinicApiBase(context)
    val headers = patientHeaders(context)
    val (code, body) = http("$base/v1/patient/med-plans", "GET", headers)
    if (code !in 200..299) {
        // For example, a 500 whose body is not an ErrorBody throws with the fallback text ending
        // in "(500)".
        val err = runCatching { json.decodeFromString(ErrorBody.serializer(), body).error }.getOrNull()
        throw ClinicAPIError(err ?: "Medpläne laden fehlgeschlagen ($code)")
    }
    // Undecodable or null plans become an empty list, so callers see no plans instead of an
    // exception.
    val plans = runCatching { json.decodeFromString(MedPlansResponse.serializer(), body).plans }
        .getOrNull().orEmpty()
    // Each plan is copied with resolvedPlan set to the value its own resolvedPlan() returns.
    return plans.map { it.copy(resolvedPlan = it.resolvedPlan()) }
}
