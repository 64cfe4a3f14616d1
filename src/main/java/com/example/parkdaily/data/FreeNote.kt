/*
 * Defines a serializable note whose id and timestamps default to a random UUID and current epoch
 * milliseconds.
 */
package com.example.parkdaily.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Only text lacks a default; id and createdAt stay fixed after construction.
 */
@Serializable
data class FreeNote(
    val id: String = UUID.randomUUID().toString(),
    var title: String? = null,
    var text: String,
    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
)
