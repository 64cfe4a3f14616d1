/*
 * Sends consent flags with a PUT using the patient headers, on the IO dispatcher, and returns the
 * consent the server reports.
 */
package com.example.parkdaily.data

import android.content.Context
import com.example.parkdaily.data.ClinicAPI.ClinicAPIError
import com.example.parkdaily.data.ClinicAPI.ConsentFlags
import com.example.parkdaily.data.ClinicAPI.ConsentResponse
import com.example.parkdaily.data.ClinicAPI.ErrorBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Consent aktualisieren. */
suspend fun ClinicAPI.updateConsent(context: Context, flags: ConsentFlags): ConsentFlags = withContext(Dispatchers.IO) {
    val base = getClinicApiBase(context)
    // This request sends patientHeaders, not only a content type.
    val (status, body) = http(
        "$base/v1/patient/consent",
        method  = "PUT",
        headers = patientHeaders(context),
        body    = json.encodeToString(flags)
    )
    if (status !in 200..299) {
        // A non-2xx status throws with the server's error text when it parses, otherwise e.g.
        // "Consent speichern fehlgeschlagen (403)".
        val msg = runCatching { json.decodeFromString<ErrorBody>(body).error }.getOrNull()
        throw ClinicAPIError(msg ?: "Consent speichern fehlgeschlagen ($status)")
    }
    // Unlesbare oder fehlende Antwort → die gesendeten Flags zurückgeben
    runCatching { json.decodeFromString<ConsentResponse>(body).consent }.getOrNull() ?: flags
}
