/*
 * Holds one day's record of check-in ratings, water intake, finished blocks, sleep, symptom and
 * test results, identified by a date string.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

/**
 * Marked for kotlinx.serialization so a whole day can be encoded and decoded. Only dateKey must be
 * supplied, and the nullable fields default to null, so an unset value stays distinct from 0 or
 * false.
 */
@Serializable
data class DailyLogItem(
    val dateKey: String,
    var score: Int = 0,

    // Check-in
    var mood: Int? = null,
    var rigor: Int? = null,
    var tremor: Int? = null,
    var freezing: Int? = null,

    // Nutrition
    var waterMl: Int = 0,
    var nutritionTipRead: Boolean = false,
    var mealTimingConfirmed: Boolean = false,

    // Rituals / blocks
    var checkinDone: Boolean = false,
    var completedBlocks: List<String> = emptyList(),

    // Sleep & RBD
    var sleepQuality: Int? = null,
    var rbdActedDreams: Boolean? = null,

    // Blood pressure / constipation
    var dizzinessOnStanding: Int? = null,
    var constipation: Int? = null,

    // Concentration & balance test
    var concentration: Int? = null,
    var balanceBlockDone: Boolean? = null,

)
