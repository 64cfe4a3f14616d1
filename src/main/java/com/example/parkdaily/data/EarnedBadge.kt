package com.example.parkdaily.data

import kotlinx.serialization.Serializable

/** A single earned badge on a given day. */
@Serializable
data class EarnedBadge(
    val dateKey: String,
    val badge: String,
) {
    /**
     * The same badge earned twice on one day yields the same id.
     */
    val id: String get() = "$dateKey-$badge"
}
