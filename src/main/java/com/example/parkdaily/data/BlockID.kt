/*
 * Serializable daily block identifiers. label maps each constant to its German display text
 * through an exhaustive when.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

@Serializable
enum class BlockID {
    morning, noon, evening, balance, big;

    val label: String
        get() = when (this) {
            morning -> "Morgen"
            noon -> "Mittag"
            evening -> "Abend"
            balance -> "Balance"
            big -> "BIG-Bewegungen"
        }
}
