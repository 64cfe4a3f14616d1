package com.example.parkdaily.ui.components

/**
 * Declaration order sets ordinal values; reordering changes ordinal and compareTo results.
 */
enum class BigButtonVariant { PRIMARY, SUCCESS, SECONDARY, HERO_SECONDARY, DANGER }
