/*
 * Serializable meal entry for a date key; unless an id is passed, each instance gets a new random
 * UUID string.
 */
package com.example.parkdaily.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class MealItem(
    val id: String = UUID.randomUUID().toString(),
    val dateKey: String,
    val time: String,
    val description: String,
    val isProteinRich: Boolean
)
