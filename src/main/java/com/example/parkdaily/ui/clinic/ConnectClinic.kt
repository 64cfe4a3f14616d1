package com.example.parkdaily.ui.clinic

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.parkdaily.data.ClinicAPI
import kotlinx.coroutines.CoroutineScope

private suspend fun connectClinic(
    context: Context,
    apiBase: MutableState<String>,
    displayName: MutableState<String>,
    identity: MutableState<ClinicAPI.Identity?>,
    scope: CoroutineScope,
    consent: MutableState<ClinicAPI.ConsentFlags>,
    messages: MutableState<List<ClinicAPI.DoctorMessage>>,
    medPlans: MutableState<List<ClinicAPI.DoctorMedPlan>>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // Any step that throws skips the rest, and its message, or a fallback, becomes the status.
    try {
        ClinicAPI.setClinicApiBase(context, apiBase.value)
        // A blank or whitespace-only name falls back to "Patient".
        val name = displayName.value.trim().ifEmpty { "Patient" }
        ClinicAPI.registerWithClinic(context, name)
        refreshIdentity(context, identity)
        loadRemote(context, scope, consent, messages, medPlans)
        status.value = "Verbunden. Teile den Code mit deiner Praxis."
    } catch (err: Exception) {
        status.value = err.message ?: "Verbindung fehlgeschlagen"
    } finally {
        // Cleared on success and on failure.
        busy.value = false
    }
}
