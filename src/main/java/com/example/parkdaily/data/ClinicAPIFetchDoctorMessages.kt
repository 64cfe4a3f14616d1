/*
 * Loads the doctor's messages for the patient with GET; non-2xx statuses become a ClinicAPIError,
 * and a 2xx body that cannot be decoded gives an empty list.
 */
package com.example.parkdaily.data

import android.content.Context
import com.example.parkdaily.data.ClinicAPI.ClinicAPIError
import com.example.parkdaily.data.ClinicAPI.DoctorMessage
import com.example.parkdaily.data.ClinicAPI.ErrorBody
import com.example.parkdaily.data.ClinicAPI.MessagesResponse

suspend fun ClinicAPI.fetchDoctorMessages(context: Context): List<DoctorMessage> {
    val base    = getClinicApiBase(context)
    val headers = patientHeaders(context)
    val (code, body) = http("$base/v1/patient/messages", "GET", headers)
    if (code !in 200..299) {
        // A 404 with a plain-text body, for example, throws "Nachrichten laden fehlgeschlagen
        // (404)".
        val err = runCatching { json.decodeFromString(ErrorBody.serializer(), body).error }.getOrNull()
        throw ClinicAPIError(err ?: "Nachrichten laden fehlgeschlagen ($code)")
    }
    return runCatching { json.decodeFromString(MessagesResponse.serializer(), body).messages }
        .getOrNull().orEmpty()
}
