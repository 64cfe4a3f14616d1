package com.example.parkdaily.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Today's data for the clinic, read off the main thread. */
suspend fun AppViewModel.snapshotAsClinicPayload(): ClinicAPI.SnapshotPayload = withContext(Dispatchers.IO) {
    ClinicAPI.buildSnapshot(store, dayPlans, score, intakes)
}
