/*
 * Serializable data object NavKey with no parameters; serialization lets a saved back stack
 * containing it be rebuilt after restore.
 */
package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object SosRoute : NavKey
