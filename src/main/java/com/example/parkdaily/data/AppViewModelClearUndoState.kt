package com.example.parkdaily.data

internal fun AppViewModel.clearUndoState() {
    undoTakeId = null
    undoTakeLabel = null
    // Fields clear immediately; cancelling only stops the pending timer from running later.
    undoJob?.cancel()
}
