package com.example.parkdaily.data

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    var hoehnYahrStage: Int? = null,
    var diagnosisAge: Int? = null,
    var trackNonMotor: Boolean = true,
    var completedProfile: Boolean = false,
    var preferSeatedExercises: Boolean? = null,
    var caregiverName: String? = null,
    var caregiverPhone: String? = null,
    var patientFirstName: String? = null,
    // File name of the custom profile image.
    var profileImageFileName: String? = null,
) {
    /**
     * An unknown age counts as 99, so a missing age never marks early onset.
     */
    val isEarlyOnset: Boolean get() = (diagnosisAge ?: 99) < 50
    /**
     * An unknown stage counts as 0, so it is never postural.
     */
    val isPosturalStage: Boolean get() = (hoehnYahrStage ?: 0) >= 3
    /**
     * An explicit choice wins, even false at stage 3 or above; only null falls back to the stage.
     */
    val wantsSeatedExercises: Boolean get() = preferSeatedExercises ?: isPosturalStage

    /**
     * Whether the user has a plausible caregiver contact recorded.
     *
     * Heuristic: the phone number holds at least 6 digits (so short bogus
     * inputs like "12" don't count); other characters are ignored. Country
     * code and exact length are not validated.
     */
    val hasCaregiverContact: Boolean get() {
        val raw = caregiverPhone?.filter { it.isDigit() } ?: return false
        return raw.length >= 6
    }
}
