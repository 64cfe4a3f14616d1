package com.example.parkdaily.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Protokoll eines aufgeklebten Pflasters an einer Körperstelle.
 */
@Serializable
data class PatchSiteLog(
    val id: String = UUID.randomUUID().toString(),
    val medicationId: String = "",
    val locationName: String,
    val dateKey: String = DailyPlanService.todayKey(),
    val appliedAt: Long = System.currentTimeMillis()
) {
    /** Tage seit Anwendung (1-basiert - erster Tag = 1) */
    val dayNumber: Int get() {
        val diffMs = System.currentTimeMillis() - appliedAt
        val days = (diffMs / 86_400_000).toInt()
        // Whole days are truncated, then one is added: 30 hours after applying gives day 2. An
        // appliedAt in the future still yields day 1.
        return (days + 1).coerceAtLeast(1)
    }

    /** Sind seit der Anwendung mehr als 14 Tage vergangen? */
    val isExpired: Boolean get() = dayNumber > 14
}
