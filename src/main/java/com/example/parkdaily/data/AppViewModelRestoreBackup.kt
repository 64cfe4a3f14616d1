/*
 * Calls onResult with the outcome either way; only on success reloads the reminder flag and
 * increments restoreCount.
 */
package com.example.parkdaily.data

internal fun AppViewModel.finishRestore(ok: Boolean, onResult: (Boolean) -> Unit) {
    if (ok) {
        ongoingReminderEnabled = store.ongoingReminderEnabled
        restoreCount++
    }
    onResult(ok)
}
