/*
 * Serializable content of one learning card; categoryLabel turns the known category keys into
 * German display labels and returns any other key unchanged.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

@Serializable
data class LearnCard(
    val id: String,
    val category: String,
    val title: String,
    val body: String,
    val takeaway: String? = null,
    val icon: String? = null,
) {
    val categoryLabel: String
        get() = when (category) {
            "disease" -> "Krankheit verstehen"
            "therapy" -> "Therapie"
            "dbs" -> "Tiefe Hirnstimulation"
            "daily" -> "Alltag"
            "hope" -> "Hoffnung & Alltag"
            "caregivers" -> "Für Angehörige"
            else -> category
        }
}
