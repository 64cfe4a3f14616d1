/*
 * Lists the selectable breathing rhythms, each with a display title and a subtitle giving its
 * phase lengths in seconds.
 */
package com.example.parkdaily.ui.components

enum class BreathingPattern(val title: String, val subtitle: String) {
    RELAXING("4-7-8 Beruhigend", "Ein 4s · Halten 7s · Aus 8s — klassischer Schlaf-Beruhiger (Dr. Weil)"),
    BOX("Box-Atmung (4-4-4-4)", "Ein 4s · Halten 4s · Aus 4s · Halten 4s — präzise Kontrolle"),
    GENTLE("Sanft (4-6)", "Ein 4s · Aus 6s — geeignet für schnellen Abbau von Stress")
}
