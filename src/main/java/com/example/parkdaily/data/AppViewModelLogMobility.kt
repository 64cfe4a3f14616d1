/*
 * Builds a fluctuation entry from a mobility rating, stores it, gives success haptic feedback and
 * refreshes state.
 */
package com.example.parkdaily.data

import com.example.parkdaily.ui.components.HapticHelper

internal fun AppViewModel.logMobilityRating(at: Long, dyskinesia: Boolean, rating: MobilityRating) {
    val log = FluctuationLog(
        dateKey = DailyPlanService.todayKey(at),
        timestamp = at,
        state = if (dyskinesia) FluctuationState.DYSKINESIA else rating.legacyState,
        severity = rating.legacySeverity,
        minutesSinceLastDose = store.minutesSinceLastDose(at),
        mobility = rating.value,
        dyskinesia = dyskinesia
    )
    store.addFluctuation(log)
    HapticHelper.performSuccess(getApplication())
    refresh()
}
