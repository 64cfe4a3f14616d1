/*
 * Sends a patient snapshot to the clinic by POST in two overloads: one encodes a SnapshotPayload
 * itself, and the other takes ready-made JSON and runs on Dispatchers.IO. Both report non-2xx
 * statuses as ClinicAPIError with the same fallback text.
 */
package com.example.parkdaily.data

import android.content.Context
import com.example.parkdaily.data.ClinicAPI.ClinicAPIError
import com.example.parkdaily.data.ClinicAPI.ErrorBody
import com.example.parkdaily.data.ClinicAPI.SnapshotPayload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

suspend fun ClinicAPI.postSnapshot(context: Context, payload: SnapshotPayload) {
    val base    = getClinicApiBase(context)
    val headers = patientHeaders(context)
    // The payload is encoded with the shared json instance, so the request body is what
    // SnapshotPayload.serializer() produces.
    val body    = json.encodeToString(SnapshotPayload.serializer(), payload)
    val (code, responseBody) = http("$base/v1/patient/snapshot", "POST", headers, body)
    if (code !in 200..299) {
        val err = runCatching { json.decodeFromString(ErrorBody.serializer(), responseBody).error }.getOrNull()
        throw ClinicAPIError(err ?: "Sync fehlgeschlagen ($code)")
    }
}

/**
 * POST Snapshot an die Klinik.
 */
suspend fun ClinicAPI.postSnapshot(context: Context, snapshotJson: String) = withContext(Dispatchers.IO) {
    // snapshotJson is sent unchanged, without being encoded or checked here.
    val base = getClinicApiBase(context)
    val (status, body) = http(
        "$base/v1/patient/snapshot",
        method  = "POST",
        headers = patientHeaders(context),
        body    = snapshotJson
    )
    if (status !in 200..299) {
        // This uses the reified decodeFromString instead of an explicit serializer; it decodes the
        // same ErrorBody.
        val msg = runCatching { json.decodeFromString<ErrorBody>(body).error }.getOrNull()
        throw ClinicAPIError(msg ?: "Sync fehlgeschlagen ($status)")
    }
}
