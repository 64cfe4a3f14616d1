/*
 * Serializable navigation key with no arguments; its single object instance identifies this
 * destination.
 */
package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object Logopedics : NavKey
