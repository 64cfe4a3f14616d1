/*
 * Records a question for a doctor, with its answered state and timestamps.
 */
package com.example.parkdaily.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Defaults give each new question a random UUID id and a creation time in epoch milliseconds;
 * answeredAt stays null until set.
 */
@Serializable
data class DoctorQuestion(
    val id: String = UUID.randomUUID().toString(),
    var text: String,
    var isAnswered: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    var answeredAt: Long? = null
)
