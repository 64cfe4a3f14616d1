/*
 * Stores one hour's mobility rating, then gives tick haptic feedback and refreshes state.
 */
package com.example.parkdaily.data

import com.example.parkdaily.ui.components.HapticHelper

internal fun AppViewModel.recordHourlyEffect(
    day: Long,
    hour: Int,
    rating: MobilityRating,
    dyskinesia: Boolean
) {
    // The day key comes from the passed timestamp rather than the current clock, and that
    // timestamp is also forwarded to the store.
    val dayKey = DailyPlanService.todayKey(day)
    store.upsertHourlyMobility(dayKey, hour, rating, dyskinesia, day)
    HapticHelper.performTick(getApplication())
    refresh()
}
