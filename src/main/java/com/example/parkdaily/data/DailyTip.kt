/*
 * Serializable tip with a required title and body; weekday and category may be omitted and default
 * to null.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

@Serializable
data class DailyTip(
    val weekday: Int? = null,
    val title: String,
    val body: String,
    val category: String? = null
)
