/*
 * Records one dated progress entry: score, medication punctuality and block count.
 */
package com.example.parkdaily.data

data class DayProgress(
    val id: String,
    val date: String,
    val score: Int,
    val medPunctuality: Int,
    val exerciseBlocks: Int,
)
