/*
 * Holds a serializable tip as a title plus its body text.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

@Serializable
data class EOPDTip(
    val title: String,
    val body: String
)
