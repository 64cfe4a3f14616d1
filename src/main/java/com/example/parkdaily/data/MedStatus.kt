/*
 * Serializable dose status; onTime is written as on_time, the others by name.
 */
package com.example.parkdaily.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MedStatus {
    pending,
    @SerialName("on_time")
    onTime,
    late,
    missed
}
