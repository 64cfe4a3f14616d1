package com.example.parkdaily.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A single point-in-time snapshot of the user's motor state.
 */
@Serializable
data class FluctuationLog(
    val id: String = UUID.randomUUID().toString(),
    /** Key of the day this log belongs to. */
    val dateKey: String,
    /** When the state was observed, epoch millis. */
    val timestamp: Long,
    val state: FluctuationState,
    /** Self-reported severity; higher is more severe. */
    val severity: Int,
    /** Minutes since the last dose at [timestamp], if known. */
    val minutesSinceLastDose: Int?,
    /** 1..3 (1=poor, 3=good). `null` wenn nicht erfasst. */
    val mobility: Int? = null,
    /** Ob eine Dyskinesie zu diesem Zeitpunkt bestand — kann ON **oder** OFF sein. `null` wenn nicht erfasst. */
    val dyskinesia: Boolean? = null,
) {
    /** Mobility auf der 1..3-Skala — mit Fallback von [state], wenn kein Wert erfasst ist. */
    val mobilityValue: Int
        get() = mobility?.coerceIn(1, 3) ?: when (state) {
            // Only used when no mobility was recorded. An ON log with severity 1 or 2 gives 3;
            // severity 3 or more gives 2.
            FluctuationState.ON -> if (severity <= 2) 3 else 2
            // An OFF log with severity 4 or more gives 1; anything lower gives 2.
            FluctuationState.OFF -> if (severity >= 4) 1 else 2
            // Always 2, whatever the severity.
            FluctuationState.DYSKINESIA -> 2
        }

    /** Ob Dyskinesie zu diesem Zeitpunkt bestand — ohne erfassten Wert aus [state] abgeleitet. */
    val hasDyskinesia: Boolean
        get() = dyskinesia ?: (state == FluctuationState.DYSKINESIA)
}
