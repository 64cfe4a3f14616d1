/*
 * Wraps the list of medication package index entries for kotlinx.serialization.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

@Serializable
data class PDMedicationPackagesFile(
    val packages: List<PDMedicationPackageIndexEntry>
)
