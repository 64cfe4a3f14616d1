/*
 * Marks one doctor message as read by POSTing an empty JSON object to that message's read path,
 * and throws ClinicAPIError on non-2xx.
 */
package com.example.parkdaily.data

import android.content.Context
import com.example.parkdaily.data.ClinicAPI.ClinicAPIError
import com.example.parkdaily.data.ClinicAPI.ErrorBody

suspend fun ClinicAPI.markDoctorMessageRead(context: Context, id: String) {
    val base    = getClinicApiBase(context)
    val headers = patientHeaders(context)
    val (code, body) = http("$base/v1/patient/messages/$id/read", "POST", headers, "{}")
    // On success nothing from the response is read; only the status code is checked.
    if (code !in 200..299) {
        val err = runCatching { json.decodeFromString(ErrorBody.serializer(), body).error }.getOrNull()
        throw ClinicAPIError(err ?: "Als gelesen markieren fehlgeschlagen ($code)")
    }
}
