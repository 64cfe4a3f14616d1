/*
 * Serializable singleton navigation key with no arguments, so any two references to it are equal.
 */
package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object LsvtLoud : NavKey
