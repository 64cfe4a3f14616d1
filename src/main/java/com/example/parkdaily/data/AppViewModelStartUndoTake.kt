/*
 * Shows undo for the given id and label, then schedules its automatic clearing.
 */
package com.example.parkdaily.data

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun AppViewModel.startUndoTake(id: String, medName: String) {
    undoTakeId = id
    undoTakeLabel = medName
    // Cancels the earlier timer so it cannot clear these new values before their own 1.5 seconds
    // pass.
    undoJob?.cancel()
    undoJob = viewModelScope.launch {
        clearUndoAfterDelay()
    }
}
