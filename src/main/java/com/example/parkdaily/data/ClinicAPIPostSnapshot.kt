package com.example.parkdaily.data

import android.content.Context
import com.example.parkdaily.data.ClinicAPI.ClinicAPIError
import com.example.parkdaily.data.ClinicAPI.ErrorBody
import com.example.parkdaily.data.ClinicAPI.SnapshotPayload

suspend fun ClinicAPI.postSnapshot(context: Context, payload: SnapshotPayload) {
    val base    = getClinicApiBase(context)
    val headers = patientHeaders(context)
    // Encoding runs first, so a serialization failure throws before any request is sent.
    val body    = json.encodeToString(SnapshotPayload.serializer(), payload)
    val (code, responseBody) = http("$base/v1/patient/snapshot", "POST", headers, body)
    if (code !in 200..299) {
        // A non-ErrorBody response falls back to a message with the status code.
        val err = runCatching { json.decodeFromString(ErrorBody.serializer(), responseBody).error }.getOrNull()
        throw ClinicAPIError(err ?: "Sync fehlgeschlagen ($code)")
    }
}
