/*
 * Serializable navigation key with no arguments; its one shared instance stands for this
 * destination.
 */
package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object ClinicShare : NavKey
