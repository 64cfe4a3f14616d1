package com.example.parkdaily.data

import kotlinx.serialization.Serializable

/**
 * Every field but dateKey has a default, so stored records missing a key still decode to that
 * default; nullable ratings keep null distinct from a recorded 0.
 */
@Serializable
data class DailyLogItem(
    val dateKey: String,
    var score: Int = 0,

    // Check-inn
    var mood: Int? = null,
    var rigor: Int? = null,
    var tremor: Int? = null,
    var freezing: Int? = null,

    // Ernæring
    var waterMl: Int = 0,
    var nutritionTipRead: Boolean = false,
    var mealTimingConfirmed: Boolean = false,

    // Ritualer / blokker
    var checkinDone: Boolean = false,
    var completedBlocks: List<String> = emptyList(),

    // Søvn & RBD
    var sleepQuality: Int? = null,
    var rbdActedDreams: Boolean? = null,

    // BP / obstipation
    var dizzinessOnStanding: Int? = null,
    var constipation: Int? = null,

    // Konsentration & balansetest
    var concentration: Int? = null,
    var balanceBlockDone: Boolean? = null,

)
