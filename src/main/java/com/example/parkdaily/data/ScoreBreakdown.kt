/*
 * Holds the points of each scoring category plus their capped total.
 */
package com.example.parkdaily.data

data class ScoreBreakdown(
    var total: Int = 0,
    var exercises: Int = 0,
    var nutrition: Int = 0,
    var medications: Int = 0,
    var checkin: Int = 0
)
