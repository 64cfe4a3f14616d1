/*
 * Enumerates five app tabs; declaration order fixes each constant's ordinal.
 */
package com.example.parkdaily.data

enum class AppTab {
    HOME, MEDS, LEARN, EXERCISES, NUTRITION
}
