/*
 * Loads the patient's consent flags from the clinic server with a GET request and turns any
 * non-2xx status into a ClinicAPIError.
 */
package com.example.parkdaily.data

import android.content.Context
import com.example.parkdaily.data.ClinicAPI.ClinicAPIError
import com.example.parkdaily.data.ClinicAPI.ConsentFlags
import com.example.parkdaily.data.ClinicAPI.ConsentResponse
import com.example.parkdaily.data.ClinicAPI.ErrorBody

suspend fun ClinicAPI.fetchConsent(context: Context): ConsentFlags {
    val base    = getClinicApiBase(context)
    val headers = patientHeaders(context)
    val (code, body) = http("$base/v1/patient/consent", "GET", headers)
    if (code !in 200..299) {
        // The server's own error text wins; an error body that does not decode gives null, so the
        // German fallback with the status code is used.
        val err = runCatching { json.decodeFromString(ErrorBody.serializer(), body).error }.getOrNull()
        throw ClinicAPIError(err ?: "Consent laden fehlgeschlagen ($code)")
    }
    // A 2xx body that fails to decode, or has a null consent, yields ConsentFlags.DEFAULT rather
    // than an error.
    return runCatching { json.decodeFromString(ConsentResponse.serializer(), body).consent }
        .getOrNull() ?: ConsentFlags.DEFAULT
}
