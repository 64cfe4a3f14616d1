/*
 * Mutable, unannotated record of one scheduled dose whose taken time, rating, status and linked
 * medication can be changed after creation.
 */
package com.example.parkdaily.data

data class MedIntakeItem(
    val id: String,
    val medicationId: String,
    val scheduledAt: Long,
    var takenAt: Long? = null,
    var onOffRating: Int? = null,
    var status: MedStatus,
    var originalTime: String,
    var medication: MedicationItem? = null
)
