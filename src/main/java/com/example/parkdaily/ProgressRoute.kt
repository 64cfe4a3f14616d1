/*
 * Serializable NavKey object with no fields, so navigating here passes no arguments and all
 * references share one instance.
 */
package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object ProgressRoute : NavKey
