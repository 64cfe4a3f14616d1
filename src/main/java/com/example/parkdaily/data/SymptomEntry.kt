/*
 * Serializable symptom note for one date key; id and createdAt default to a random UUID and the
 * current time.
 */
package com.example.parkdaily.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class SymptomEntry(
    val id: String = UUID.randomUUID().toString(),
    val dateKey: String,
    val text: String,
    val time: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
)
