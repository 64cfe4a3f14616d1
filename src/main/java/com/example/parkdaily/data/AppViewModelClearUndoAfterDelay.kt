/*
 * Waits 1.5 seconds, then clears both undo fields unless cancelled first.
 */
package com.example.parkdaily.data

import kotlinx.coroutines.delay

internal suspend fun AppViewModel.clearUndoAfterDelay() {
    delay(1500)
    undoTakeId = null
    undoTakeLabel = null
}
