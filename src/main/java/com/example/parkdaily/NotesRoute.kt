/*
 * Stateless serializable NavKey singleton; its one instance identifies this destination wherever
 * it appears on a back stack.
 */
package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object NotesRoute : NavKey
