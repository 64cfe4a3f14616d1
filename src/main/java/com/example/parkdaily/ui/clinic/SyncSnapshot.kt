/*
 * Builds a snapshot from the view model's store, day plans, score and intakes, posts it to the
 * clinic and reports the result in status. Busy is cleared in the finally block whether the post
 * succeeds or throws.
 */
package com.example.parkdaily.ui.clinic

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.parkdaily.data.AppViewModel
import com.example.parkdaily.data.ClinicAPI
import com.example.parkdaily.data.postSnapshot

private suspend fun syncSnapshot(
    vm: AppViewModel,
    context: Context,
    status: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val snapshot = ClinicAPI.buildSnapshot(vm.store, vm.dayPlans, vm.score, vm.intakes)
        ClinicAPI.postSnapshot(context, snapshot)
        status.value = "Daten gesendet."
    } catch (err: Exception) {
        status.value = err.message ?: "Sync fehlgeschlagen"
    } finally {
        busy.value = false
    }
}
