/*
 * Serializable singleton navigation key with no arguments for the MedicationPZNScan destination.
 */
package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data object MedicationPZNScan: NavKey
