/*
 * Defines the ten patch sites as a serializable enum, each with a German display label, a
 * two-letter code and a fractional position on a front-view body silhouette. All four properties
 * are `when` expressions over `this` with no `else` branch, so a new constant won't compile until
 * every property covers it.
 */
package com.example.parkdaily.data

import kotlinx.serialization.Serializable

/**
 * Anatomische Stelle für Transdermale Therapiesysteme (Pflaster).
 */
@Serializable
enum class PatchSite {
    /**
     * kotlinx.serialization stores these constants by name by default, so renaming one breaks
     * previously saved data.
     */
    leftShoulder,
    rightShoulder,
    leftUpperArm,
    rightUpperArm,
    leftAbdomen,
    rightAbdomen,
    leftHip,
    rightHip,
    leftThigh,
    rightThigh;

    val label: String
        get() = when (this) {
            leftShoulder   -> "Schulter links"
            rightShoulder  -> "Schulter rechts"
            leftUpperArm   -> "Oberarm links"
            rightUpperArm  -> "Oberarm rechts"
            leftAbdomen    -> "Bauch links"
            rightAbdomen   -> "Bauch rechts"
            leftHip        -> "Hüfte links"
            rightHip       -> "Hüfte rechts"
            leftThigh      -> "Oberschenkel links"
            rightThigh     -> "Oberschenkel rechts"
        }

    /**
     * All ten codes are distinct; thighs use the prefix U, so they don't clash with the upper
     * arm's OL/OR.
     */
    val shortLabel: String
        get() = when (this) {
            leftShoulder   -> "SL"
            rightShoulder  -> "SR"
            leftUpperArm   -> "OL"
            rightUpperArm  -> "OR"
            leftAbdomen    -> "BL"
            rightAbdomen   -> "BR"
            leftHip        -> "HL"
            rightHip       -> "HR"
            leftThigh      -> "UL"
            rightThigh     -> "UR"
        }

    /**
     * Relative Position auf der Mensch-Silhouetten-Map (Vorderansicht-Koordinaten).
     * Skalen als Anteile der canvas-Breite/-höhe (0..1).
     */
    val mapPointX: Float
        get() = when (this) {
            // Mirrored sites sum to 1.0, e.g. 0.28 + 0.72, so left sites always lie at x < 0.5.
            leftShoulder   -> 0.28f
            rightShoulder  -> 0.72f
            leftUpperArm   -> 0.14f
            rightUpperArm  -> 0.86f
            leftAbdomen    -> 0.36f
            rightAbdomen   -> 0.64f
            leftHip        -> 0.30f
            rightHip       -> 0.70f
            leftThigh      -> 0.36f
            rightThigh     -> 0.64f
        }
    /**
     * Each left/right pair shares one Y, and Y grows downward from shoulders to thighs; on a 500
     * px high canvas the hips sit at 0.62 × 500 = 310 px.
     */
    val mapPointY: Float
        get() = when (this) {
            leftShoulder, rightShoulder   -> 0.16f
            leftUpperArm, rightUpperArm   -> 0.30f
            leftAbdomen, rightAbdomen     -> 0.48f
            leftHip, rightHip             -> 0.62f
            leftThigh, rightThigh         -> 0.80f
        }
}
