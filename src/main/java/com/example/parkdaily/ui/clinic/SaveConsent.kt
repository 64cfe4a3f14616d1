/*
 * Sends the edited consent flags and replaces local state with the flags the server returns. On
 * failure the edited flags stay and the error text goes to status; busy is always cleared.
 */
package com.example.parkdaily.ui.clinic

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.parkdaily.data.ClinicAPI
import com.example.parkdaily.data.updateConsent

private suspend fun saveConsent(
    context: Context,
    consent: MutableState<ClinicAPI.ConsentFlags>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val next = ClinicAPI.updateConsent(context, consent.value)
        consent.value = next
        status.value = "Freigaben aktualisiert."
    } catch (err: Exception) {
        status.value = err.message ?: "Speichern fehlgeschlagen"
    } finally {
        busy.value = false
    }
}
