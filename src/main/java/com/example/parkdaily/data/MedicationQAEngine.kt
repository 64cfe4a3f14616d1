/*
 * Answers a German question about one medication without a network: `classify` normalizes the
 * question and scores it against per-intent keyword and phrase lists, and `composeOffline` turns
 * the winning intent into an answer text with a fixed confidence. Answer builders read `Knowledge`
 * fields first and fall back to tips that contain topic words, then to generic German advice. All
 * matching is plain substring search on text passed through `normalize`, so the keyword lists are
 * written in lowercase with umlauts spelled out. The extension at the top copies every
 * `MedicationEducation` field except `isSpecific` into `Knowledge`.
 */
package com.example.parkdaily.data

import java.util.Locale

/**
 * Converts a [MedicationEducation] into the [MedicationQAEngine.Knowledge] format
 * used by the medication question answering engine.
 */
fun MedicationEducation.asQAKnowledge(): MedicationQAEngine.Knowledge = MedicationQAEngine.Knowledge(
    title = title,
    substance = substance,
    classLabel = classLabel,
    usedFor = usedFor,
    commonSideEffects = commonSideEffects,
    watchSymptoms = watchSymptoms,
    tips = tips,
    mealAdvice = mealAdvice,
    timingAdvice = timingAdvice,
    interactionNotes = interactionNotes,
    disclaimer = disclaimer
)

/**
 * Rule-based offline Q&A about a single medication.
 * Not a substitute for a pharmacist or physician.
 */
object MedicationQAEngine {

    // `classify` never scores `EMPTY` or `GENERAL`; it assigns them directly for blank input or
    // when nothing matched.
    enum class Intent(val key: String) {
        EMPTY("empty"),
        MEAL("meal"),
        SIDE_EFFECTS("sideEffects"),
        WARNINGS("warnings"),
        INDICATION("indication"),
        TIMING("timing"),
        INTERACTIONS("interactions"),
        TIPS("tips"),
        PATCH_SKIN("patchSkin"),
        DRIVING_SLEEP("drivingSleep"),
        GENERAL("general"),
    }

    // `composeOffline` sets `confidence` to a fixed value per intent, from 0.55 for `GENERAL` up
    // to 1.0 for `EMPTY`.
    data class OfflineAnswer(
        val text: String,
        val intent: Intent,
        val confidence: Double,
    )

    // `matchedKeywords` holds at most six keyword hits and never includes the phrases that added
    // to `score`.
    data class Classification(
        val intent: Intent,
        val score: Int,
        val matchedKeywords: List<String>,
    )

    data class Knowledge(
        val title: String,
        val substance: String? = null,
        val classLabel: String? = null,
        val usedFor: String,
        val commonSideEffects: List<String> = emptyList(),
        val watchSymptoms: List<String> = emptyList(),
        val tips: List<String> = emptyList(),
        val mealAdvice: String? = null,
        val timingAdvice: String? = null,
        val interactionNotes: String? = null,
        val disclaimer: String,
    )

    // The score is 10 per keyword found, 25 per phrase found, plus 8 when two or more keywords
    // hit. For example, "Darf ich das mit Essen nehmen?" becomes "darf ich das mit essen nehmen?",
    // and `MEAL` scores 10 for "essen" plus 25 for "mit essen", which is 35.
    fun classify(question: String): Classification {
        val raw = question.trim()
        /**
         * A question of only whitespace is treated as empty because it is trimmed before this
         * check.
         */
        if (raw.isEmpty()) {
            return Classification(Intent.EMPTY, 100, emptyList())
        }
        val q = normalize(raw)
        var best = Classification(Intent.GENERAL, 0, emptyList())

        for (intent in Intent.entries) {
            if (intent == Intent.EMPTY || intent == Intent.GENERAL) continue
            val kws = keywords(intent)
            val hits = kws.filter { q.contains(it) }
            var score = hits.size * 10
            for (phrase in phrases(intent)) {
                if (q.contains(phrase)) score += 25
            }
            if (hits.size >= 2) score += 8
            // The comparison is strict, so on a tie the intent declared earlier in `Intent` keeps
            // the win.
            if (score > best.score) {
                best = Classification(intent, score, hits.take(6))
            }
        }

        /**
         * No intent scored, so `best` is still the initial `GENERAL`, and it is returned with
         * score 1.
         */
        if (best.score == 0) {
            return Classification(Intent.GENERAL, 1, emptyList())
        }
        return best
    }

    fun composeOffline(question: String, knowledge: Knowledge): OfflineAnswer {
        val classification = classify(question)
        return when (classification.intent) {
            Intent.EMPTY -> OfflineAnswer(
                text = "Stelle eine Frage zu Wirkung, Nebenwirkungen, Essen, Uhrzeit oder Wechselwirkungen.",
                intent = Intent.EMPTY,
                confidence = 1.0,
            )
            // A score of at least 20 needs a phrase hit or two keyword hits (20 + 8 = 28); a
            // single keyword hit alone scores 10 and gives 0.8.
            Intent.MEAL -> OfflineAnswer(
                text = mealAnswer(knowledge),
                intent = Intent.MEAL,
                confidence = if (classification.score >= 20) 0.95 else 0.8,
            )
            Intent.SIDE_EFFECTS -> OfflineAnswer(
                text = sideEffectsAnswer(knowledge),
                intent = Intent.SIDE_EFFECTS,
                confidence = 0.9,
            )
            Intent.WARNINGS -> OfflineAnswer(
                text = warningsAnswer(knowledge),
                intent = Intent.WARNINGS,
                confidence = 0.9,
            )
            // The indication answer is `usedFor` verbatim, with no fallback text.
            Intent.INDICATION -> OfflineAnswer(
                text = knowledge.usedFor,
                intent = Intent.INDICATION,
                confidence = 0.92,
            )
            Intent.TIMING -> OfflineAnswer(
                text = timingAnswer(knowledge),
                intent = Intent.TIMING,
                confidence = 0.88,
            )
            Intent.INTERACTIONS -> OfflineAnswer(
                text = interactionsAnswer(knowledge),
                intent = Intent.INTERACTIONS,
                confidence = 0.88,
            )
            Intent.TIPS -> OfflineAnswer(
                text = tipsAnswer(knowledge),
                intent = Intent.TIPS,
                confidence = 0.85,
            )
            Intent.PATCH_SKIN -> OfflineAnswer(
                text = patchAnswer(knowledge),
                intent = Intent.PATCH_SKIN,
                confidence = 0.9,
            )
            Intent.DRIVING_SLEEP -> OfflineAnswer(
                text = drivingSleepAnswer(knowledge),
                intent = Intent.DRIVING_SLEEP,
                confidence = 0.88,
            )
            Intent.GENERAL -> OfflineAnswer(
                text = generalAnswer(knowledge),
                intent = Intent.GENERAL,
                confidence = 0.55,
            )
        }
    }

    // Lowercasing runs before the replacements, so "Ü" first becomes "ü" and then "ue";
    // "Frühstück" becomes "fruehstueck", matching the keyword spelling.
    fun normalize(text: String): String =
        text.lowercase(Locale.GERMAN)
            .replace("ä", "ae")
            .replace("ö", "oe")
            .replace("ü", "ue")
            .replace("ß", "ss")

    // Keywords are matched as substrings, so "nebenwirkung" also matches "Nebenwirkungen".
    // Multi-word entries count as keywords too; "wann nehmen", "zusammen mit" and "auto fahren"
    // are also phrases, so each of them scores 10 + 25 = 35 for its intent.
    private fun keywords(intent: Intent): List<String> = when (intent) {
        Intent.EMPTY, Intent.GENERAL -> emptyList()
        Intent.MEAL -> listOf(
            "essen", "mahlzeit", "nahrung", "nuechtern", "protein", "magen", "lebensmittel",
            "fruehstueck", "mittagessen", "abendessen", "nahrungs", "milch", "fleisch", "joghurt",
        )
        Intent.SIDE_EFFECTS -> listOf(
            "nebenwirkung", "unvertraeglich", "vertrag", "schwindel", "uebelkeit", "durchfall",
            "verstopfung", "oedem", "hautreaktion", "kopfschmerz", "dyskines", "impuls", "mundtrocken",
        )
        Intent.WARNINGS -> listOf(
            "worauf", "achten", "warn", "achtung", "gefaehrlich", "alarm", "sofort", "halluzin",
            "verwirr", "gelbsucht", "notfall", "warnsignal", "vorsicht",
        )
        Intent.INDICATION -> listOf(
            "wofuer", "warum", "wirkung", "indikation", "hilft", "nutzen", "einsatz", "wozu",
            "gegen was", "was bringt",
        )
        Intent.TIMING -> listOf(
            "wann nehmen", "uhrzeit", "morgens", "abends", "mittags", "nachts", "taeglich",
            "einmal taeglich", "zeitpunkt", "schema",
        )
        Intent.INTERACTIONS -> listOf(
            "wechselwirkung", "zusammen mit", "kombin", "andere medikamente", "antidepress",
            "darf ich mit", "gleichzeitig", "interfer",
        )
        Intent.TIPS -> listOf("tipp", "hinweis", "rat", "empfehlung", "praxis")
        Intent.PATCH_SKIN -> listOf(
            "pflaster", "haut", "kleben", "neupro", "transderm", "stelle wechseln",
        )
        Intent.DRIVING_SLEEP -> listOf(
            "autofahren", "auto fahren", "fuehrerschein", "einschlafen", "schlaefrig",
            "muedigkeit", "vigilanz",
        )
    }

    // One phrase is worth 25, slightly less than two keywords with the bonus (28). The `else`
    // branch covers `EMPTY`, `GENERAL` and `TIPS`, so tips questions score from keywords alone.
    private fun phrases(intent: Intent): List<String> = when (intent) {
        Intent.MEAL -> listOf("mit essen", "ohne essen", "vor dem essen", "nach dem essen", "zum essen", "bei nahrung")
        Intent.SIDE_EFFECTS -> listOf("welche nebenwirkung", "was fuer nebenwirkung")
        Intent.WARNINGS -> listOf("worauf achten", "worauf muss ich", "wann zum arzt")
        Intent.INDICATION -> listOf("wofuer ist", "wofuer nehme", "was bewirkt", "wofuer das")
        Intent.TIMING -> listOf("wann soll ich", "wann nehmen", "zu welcher zeit")
        Intent.INTERACTIONS -> listOf("zusammen mit", "darf ich gleichzeitig")
        Intent.PATCH_SKIN -> listOf("pflaster wechseln", "auf die haut")
        Intent.DRIVING_SLEEP -> listOf("darf ich auto", "auto fahren")
        else -> emptyList()
    }

    // The lookup order is explicit `mealAdvice`, then meal-related tips plus a pointer to the
    // leaflet, then a levodopa note, then a COMT note, then a generic sentence naming the title.
    private fun mealAnswer(k: Knowledge): String {
        val explicit = k.mealAdvice?.trim()
        if (!explicit.isNullOrEmpty()) return explicit
        val matched = tipsMatching(k, listOf("essen", "mahlzeit", "nahrung", "protein", "nuechtern", "abstand"))
        if (matched.isNotEmpty()) {
            return matched.joinToString(" ") + " Bei Unsicherheit Packungsbeilage oder Apotheke fragen."
        }
        // A null label or substance becomes "", so the `contains` checks below are simply false.
        val classLabel = normalize(k.classLabel ?: "")
        val substance = normalize(k.substance ?: "")
        if (classLabel.contains("levodopa") || substance.contains("levodopa")) {
            return "Bei Levodopa kann eiweißreiche Nahrung die Wirkung abschwächen. Abstand zu proteinreichen Mahlzeiten mit dem Behandlungsteam abstimmen."
        }
        // Unlike the levodopa check, this one looks only at `classLabel`, not at `substance`.
        if (classLabel.contains("comt")) {
            return "Bei COMT-Hemmern oft Abstand zu Mahlzeiten laut Packungsbeilage (z. B. Opicapon/Ongentys). Genaues Schema bitte Beipackzettel oder Apotheke fragen."
        }
        return "In den App-Daten steht nichts Spezielles zu Essen bei ${k.title}. Bitte Packungsbeilage prüfen oder Apotheke fragen."
    }

    private fun sideEffectsAnswer(k: Knowledge): String {
        // At most five side effects are listed. An empty list joins to "", which selects the
        // fallback text.
        val list = k.commonSideEffects.take(5).joinToString(", ")
        return if (list.isEmpty()) {
            "Zu Nebenwirkungen liegen keine Kurzdaten vor — Packungsbeilage oder Apotheke fragen."
        } else {
            "Typische Nebenwirkungen von ${k.title}: $list."
        }
    }

    private fun warningsAnswer(k: Knowledge): String {
        // At most four watch symptoms are listed, and an empty list selects the fallback.
        val list = k.watchSymptoms.take(4).joinToString(", ")
        return if (list.isEmpty()) {
            "Spezielle Warnsignale sind hier nicht hinterlegt. Bei starken neuen Beschwerden bitte ärztlich melden."
        } else {
            "Besonders aufmerksam werden bei: $list."
        }
    }

    // Timing falls back to tips that mention time words, and finally to the general tips answer,
    // so it can return unrelated tips.
    private fun timingAnswer(k: Knowledge): String {
        val explicit = k.timingAdvice?.trim()
        if (!explicit.isNullOrEmpty()) return explicit
        val matched = tipsMatching(k, listOf("morgens", "abends", "taeglich", "zeit", "uhrzeit", "schema"))
        if (matched.isNotEmpty()) return matched.joinToString(" ")
        return tipsAnswer(k)
    }

    // The order is explicit `interactionNotes`, then tips with interaction words, then a generic
    // referral text.
    private fun interactionsAnswer(k: Knowledge): String {
        val explicit = k.interactionNotes?.trim()
        if (!explicit.isNullOrEmpty()) return explicit
        val matched = tipsMatching(k, listOf("levodopa", "zusammen", "wechsel", "antidepress", "medikament", "allein"))
        if (matched.isNotEmpty()) return matched.joinToString(" ")
        return "Zu Wechselwirkungen liegen in der App nur allgemeine Hinweise vor. Medikamentenliste bitte Arzt oder Apotheke zeigen."
    }

    // Only the first three tips are used, joined with single spaces.
    private fun tipsAnswer(k: Knowledge): String =
        if (k.tips.isEmpty()) {
            "Keine konkreten Tipps hinterlegt — Packungsbeilage lesen oder Apotheke fragen."
        } else {
            k.tips.take(3).joinToString(" ")
        }

    // `Knowledge` has no patch field, so only the tips can supply a skin or patch answer.
    private fun patchAnswer(k: Knowledge): String {
        val matched = tipsMatching(k, listOf("pflaster", "haut", "kleben", "stelle"))
        if (matched.isNotEmpty()) return matched.joinToString(" ")
        return "Für ${k.title} sind keine speziellen Pflaster-/Haut-Tipps hinterlegt. Hautreaktionen beobachten und bei starker Reizung nachfragen."
    }

    private fun drivingSleepAnswer(k: Knowledge): String {
        val matched = tipsMatching(k, listOf("auto", "schlaf", "einschlaf", "muede", "schlaefrig"))
        if (matched.isNotEmpty()) return matched.joinToString(" ")
        // The side effects are joined and normalized together, so "Schläfrigkeit" becomes
        // "schlaefrigkeit" and matches "schlaefrig".
        val sideBlob = normalize(k.commonSideEffects.joinToString(" "))
        if (listOf("schlaefrig", "muedigkeit", "einschlaf", "schlaf").any { sideBlob.contains(it) }) {
            return "${k.title} kann müde oder schläfrig machen. Bei Einschlafneigung nicht Auto fahren — mit dem Behandlungsteam sprechen."
        }
        return "In den App-Daten kein klarer Hinweis zu Autofahren bei ${k.title}. Bei Müdigkeit vorsichtig sein und nachfragen."
    }

    // `usedFor` is never null, so it always comes first. `firstOrNull` yields null on empty tips,
    // and `listOfNotNull` drops it, leaving `usedFor` alone.
    private fun generalAnswer(k: Knowledge): String =
        listOfNotNull(k.usedFor, k.tips.firstOrNull()).joinToString(" ")

    // Returns the original tip texts, in their order, that contain any key. Only the tips are
    // normalized, so keys must already be lowercase with umlauts spelled out.
    private fun tipsMatching(k: Knowledge, keys: List<String>): List<String> =
        k.tips.filter { tip ->
            val n = normalize(tip)
            keys.any { n.contains(it) }
        }
}
