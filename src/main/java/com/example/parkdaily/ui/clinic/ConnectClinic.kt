/*
 * Connects the app to a clinic backend: it saves the entered API base, registers under the display
 * name, reloads the stored identity and starts background fetches of consent, messages and
 * medication plans. The outcome goes to the status state, and busy is reset to false on success
 * and failure alike.
 */
package com.example.parkdaily.ui.clinic

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.parkdaily.data.ClinicAPI
import com.example.parkdaily.data.fetchConsent
import com.example.parkdaily.data.fetchDoctorMedPlans
import com.example.parkdaily.data.fetchDoctorMessages
import com.example.parkdaily.data.registerWithClinic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    try {
        ClinicAPI.setClinicApiBase(context, apiBase.value)
        // A blank or whitespace-only name, such as "  ", falls back to "Patient".
        val name = displayName.value.trim().ifEmpty { "Patient" }
        ClinicAPI.registerWithClinic(context, name)
        refreshIdentity(context, identity)
        // loadRemote only launches a coroutine and returns, so the success status below is set
        // before the fetches finish, and their errors never reach this catch.
        loadRemote(context, scope, consent, messages, medPlans)
        status.value = "Verbunden. Teile den Code mit deiner Praxis."
    } catch (err: Exception) {
        status.value = err.message ?: "Verbindung fehlgeschlagen"
    } finally {
        busy.value = false
    }
}

private fun refreshIdentity(context: Context, identity: MutableState<ClinicAPI.Identity?>) {
    identity.value = ClinicAPI.getClinicIdentity(context)
}

// As ClinicShareScreen's loadRemote: each fetch on its own; a failed one keeps the previous value.
private fun loadRemote(
    context: Context,
    scope: CoroutineScope,
    consent: MutableState<ClinicAPI.ConsentFlags>,
    messages: MutableState<List<ClinicAPI.DoctorMessage>>,
    medPlans: MutableState<List<ClinicAPI.DoctorMedPlan>>
) {
    if (!ClinicAPI.isConnected(context)) return
    scope.launch {
        runCatching { consent.value = ClinicAPI.fetchConsent(context) }
        runCatching { messages.value = ClinicAPI.fetchDoctorMessages(context) }
        runCatching { medPlans.value = ClinicAPI.fetchDoctorMedPlans(context) }
    }
}
