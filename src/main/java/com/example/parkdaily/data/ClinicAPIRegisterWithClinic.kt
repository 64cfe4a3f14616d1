/*
 * Registers this device with the clinic by POSTing the display name as JSON on the IO dispatcher,
 * then saves the returned identifiers in prefs so later patient requests can use them.
 */
package com.example.parkdaily.data

import android.content.Context
import com.example.parkdaily.data.ClinicAPI.ClinicAPIError
import com.example.parkdaily.data.ClinicAPI.ErrorBody
import com.example.parkdaily.data.ClinicAPI.RegisterBody
import com.example.parkdaily.data.ClinicAPI.RegisterResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Registriert dieses Gerät bei der Klinik → speichert patientId + deviceSecret + shareCode + displayName.
 */
suspend fun ClinicAPI.registerWithClinic(context: Context, displayName: String): RegisterResponse = withContext(Dispatchers.IO) {
    val base = getClinicApiBase(context)
    val (status, body) = http(
        "$base/v1/patient/register",
        method  = "POST",
        headers = mapOf("Content-Type" to "application/json"),
        body    = json.encodeToString(RegisterBody(displayName))
    )
    // Any status outside 200..299 throws before anything is stored, so a failed registration
    // leaves earlier saved values untouched.
    if (status !in 200..299) {
        // Uses the server's error text if the body parses as ErrorBody, otherwise the generic
        // message with the status, e.g. "Registrierung fehlgeschlagen (409)".
        val msg = runCatching { json.decodeFromString<ErrorBody>(body).error }.getOrNull()
        throw ClinicAPIError(msg ?: "Registrierung fehlgeschlagen ($status)")
    }
    val resp = json.decodeFromString<RegisterResponse>(body)
    prefs(context).edit()
        .putString("pdc_patient_id",    resp.patientId)
        .putString("pdc_device_secret", resp.deviceSecret)
        .putString("pdc_share_code",    resp.shareCode)
        .putString("pdc_display_name",  resp.displayName ?: displayName)
        .apply()
    // The caller receives the full response.
    resp
}
