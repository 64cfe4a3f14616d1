/*
 * Supplies one German motivational hint per calendar day, either for a chosen theme or from all
 * themes together. Both lookups turn the current local date into a day number and take it modulo
 * the list size, so the same text is returned all day. The text changes on the next day. The only
 * state is this fixed, read-only map, so calls may come in any order.
 */
package com.example.parkdaily.data

import java.util.Calendar

/**
 * Evidenzbasierte, motivierende Hinweise.
 *
 * Rotation: Auswahl wechselt täglich anhand von Jahr und Tag im Jahr.
 */
object MotivationService {

    /**
     * The declaration order matters for daily, which concatenates the lists in this order.
     */
    enum class Theme { MOVEMENT, MEDICATION, NUTRITION, RELAXATION, SLEEP, PROGRESS }

    /**
     * The order within each list decides which text a given day number selects.
     */
    private val messages: Map<Theme, List<String>> = mapOf(
        Theme.MOVEMENT to listOf(
            "Bewegung ist die stärkste nicht-medikamentöse Therapie — regelmäßiges Training kann das Fortschreiten verlangsamen.",
            "Jeder Schritt zählt: Ausdauer und Kraft schützen deine Beweglichkeit im Alltag.",
            "Aktiv bleiben heißt selbstständig bleiben. Auch kurze Einheiten wirken.",
            "Große, bewusste Bewegungen (LSVT BIG) halten Gang und Haltung stabil.",
        ),
        Theme.MEDICATION to listOf(
            "Pünktliche Einnahme hält den Wirkstoffspiegel gleichmäßig und beugt OFF-Phasen vor.",
            "Ein fester Rhythmus bei den Medikamenten schützt vor Wirkschwankungen.",
            "Regelmäßigkeit ist deine beste Verbündete gegen Wearing-off.",
        ),
        Theme.NUTRITION to listOf(
            "Ballaststoffe und genug Wasser halten die Verdauung in Gang — bei Parkinson besonders wichtig.",
            "Eiweiß mit Abstand zu Levodopa verbessert die Wirkung deiner Medikamente.",
            "Ausgewogene Ernährung unterstützt Energie, Stimmung und Beweglichkeit.",
        ),
        Theme.RELAXATION to listOf(
            "Weniger Stress bedeutet oft weniger Tremor — Entspannung ist Teil der Therapie.",
            "Langsames Atmen beruhigt das Nervensystem und schafft Ruhe im Körper.",
            "Ein paar bewusste Atemzüge am Tag stärken deine innere Balance.",
        ),
        Theme.SLEEP to listOf(
            "Guter Schlaf hilft dem Gehirn, sich zu regenerieren.",
            "Ein ruhiger Abend verbessert Schlaf und den nächsten Tag.",
        ),
        Theme.PROGRESS to listOf(
            "Was du misst, kannst du mit deinem Neurologen gezielt besprechen.",
            "Dein Verlauf zeigt Muster, die dir und deinem Arzt helfen.",
            "Kleine Fortschritte summieren sich — bleib dran.",
        ),
    )

    /**
     * Day of year runs from 1 to 366, so multiplying the year by 366 keeps the number rising from
     * one day to the next, even across year boundaries. It uses the device's default time zone, so
     * the switch happens at local midnight.
     */
    private fun dayNumber(): Int {
        val c = Calendar.getInstance()
        return c.get(Calendar.YEAR) * 366 + c.get(Calendar.DAY_OF_YEAR)
    }

    /** Hinweis zum Tag für ein Thema — leicht rotierend. */
    fun message(theme: Theme): String {
        val pool = messages[theme].orEmpty()
        // This check guards against a modulo by zero when a theme has no texts.
        if (pool.isEmpty()) return ""
        // For example, day number 1000 with the three MEDICATION texts gives 1000 % 3 = 1, which
        // selects the second text.
        return pool[dayNumber() % pool.size]
    }

    /** Allgemeiner Tageshinweis unabhängig vom Thema. */
    fun daily(): String {
        // The combined pool holds 18 texts (4+3+3+3+2+3), so the general hint moves one step each
        // day within a year.
        val all = Theme.entries.flatMap { messages[it].orEmpty() }
        if (all.isEmpty()) return ""
        return all[dayNumber() % all.size]
    }
}
