/*
 * Serializable navigation key with no arguments; its single instance stands for the
 * MedicationPlanScan destination.
 */
package com.example.parkdaily

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data object MedicationPlanScan: NavKey
