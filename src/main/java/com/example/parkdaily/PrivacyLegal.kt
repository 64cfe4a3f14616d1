/*
 * Serializable data object used as a Navigation 3 key; carrying no arguments, it compares equal to
 * itself wherever it is pushed.
 */
package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object PrivacyLegal : NavKey
