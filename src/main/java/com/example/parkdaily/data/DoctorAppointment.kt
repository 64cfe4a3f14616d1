/*
 * Describes one doctor appointment as a data class that kotlinx.serialization can encode and
 * decode.
 */
package com.example.parkdaily.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * An id or createdAt left out at construction gets a new random UUID string or the current epoch
 * milliseconds.
 */
@Serializable
data class DoctorAppointment(
    val id: String = UUID.randomUUID().toString(),
    val date: Long,
    val title: String,
    val kind: String = "Neurologe",
    val location: String = "",
    val notes: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
