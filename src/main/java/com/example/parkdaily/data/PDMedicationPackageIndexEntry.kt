/*
 * Kotlinx-serializable record where only pzn and displayName are required and every other
 * attribute defaults to null.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

/**
 * Eine Verpackungszeile aus dem PZN-Index.
 */
@Serializable
data class PDMedicationPackageIndexEntry(
    val pzn: String,
    val catalogId: String? = null,
    val displayName: String,
    val substance: String? = null,
    val drugClass: String? = null,
    val strengthLabel: String? = null,
    val brand: String? = null,
    val form: String? = null,
    val packSize: Int? = null,
    val packUnit: String? = null,
) {
    /**
     * This getter has no backing field, so it is not serialized and always mirrors pzn.
     */
    val id: String get() = pzn
}
