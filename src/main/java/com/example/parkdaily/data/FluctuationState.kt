/*
 * Motor states a FluctuationLog records, serialized under the lowercase names in each @SerialName.
 */
package com.example.parkdaily.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Motor-Zustand zum Zeitpunkt eines [FluctuationLog]. */
@Serializable
enum class FluctuationState {
    @SerialName("on")
    ON,

    @SerialName("off")
    OFF,

    /**
     * Without a recorded flag, this state alone makes hasDyskinesia true and mobility default to
     * 2.
     */
    @SerialName("dyskinesia")
    DYSKINESIA
}
