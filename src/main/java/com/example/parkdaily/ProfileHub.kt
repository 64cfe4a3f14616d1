/*
 * Argument-free NavKey singleton, serializable so a back stack holding it can be saved and
 * restored.
 */
package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object ProfileHub : NavKey
