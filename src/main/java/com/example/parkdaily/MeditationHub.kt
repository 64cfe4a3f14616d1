/*
 * Serializable singleton NavKey with no state, so each back-stack entry for it is the same object
 * and can be saved with the stack.
 */
package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object MeditationHub : NavKey
