package com.example.parkdaily.data

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Education content for Parkinson medications and drug classes.
 *
 * Loads the bundled `pd_medication_info.json` asset and resolves an entry
 * by catalog id, free-text name, substance, or a known drug class. If nothing
 * specific matches it falls back to class-level advice or a generic text.
 *
 * This is informational only — not medical advice. Always shown with the
 * bundled "not a diagnosis" disclaimer.
 */
class MedicationInfoService(context: Context) {

    // --- Content shapes (mirror pd_medication_info.json) -------------------

    @Serializable
    private data class ClassInfo(
        val label: String,
        val usedFor: String,
        val commonSideEffects: List<String> = emptyList(),
        val watchSymptoms: List<String> = emptyList(),
        val tips: List<String> = emptyList(),
        val mealAdvice: String? = null,
        val timingAdvice: String? = null,
        val interactionNotes: String? = null
    )

    @Serializable
    private data class MedInfo(
        val usedFor: String,
        val commonSideEffects: List<String> = emptyList(),
        val watchSymptoms: List<String> = emptyList(),
        val tips: List<String> = emptyList(),
        val mealAdvice: String? = null,
        val timingAdvice: String? = null,
        val interactionNotes: String? = null
    )

    @Serializable
    private data class InfoFile(
        val disclaimer: String,
        val classes: Map<String, ClassInfo>,
        val medications: Map<String, MedInfo>
    )

    // --- State -------------------------------------------------------------
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    /**
     * Any failure here, whether the asset is missing, unreadable or not valid JSON, leaves file
     * null. Every lookup then yields null, so education() always returns the generic result and
     * the built-in disclaimer is used.
     */
    private val file: InfoFile? = runCatching {
        context.assets.open(
            "pd_medication_info.json"
        ).bufferedReader().use { it.readText() }
    }.mapCatching { json.decodeFromString<InfoFile>(it) }.getOrNull()

    // Catalog entries used to resolve a free-text user entry to an id.
    private val catalog: List<PDMedicationCatalogEntry> = runCatching {
        // If loading fails, the catalog is empty, matchCatalogId always returns null and only
        // class-level content can be shown.
        ContentLoader(context).loadPDMedications()
    }.getOrDefault(emptyList())

    private val disclaimer: String
        get() = file?.disclaimer
            ?: "Nur allgemeine Informationen — keine Diagnose und kein Ersatz für Arzt oder Apotheke."

    // --- Public API --------------------------------------------------------

    /**
     * Resolve the best-matching education content.
     *
     * Any of [catalogId], [name], [drugClass], [substance] may be supplied.
     * Resolution order: exact catalog id → matched catalog entry by free text →
     * provided [drugClass] → class of the matched entry → inferred class →
     * generic fallback.
     */
    fun education(
        catalogId: String? = null,
        name: String? = null,
        drugClass: MedDrugClass? = null,
        substance: String? = null
    ): MedicationEducation {
        // 1) Resolve to a catalog id we have specific content for.
        val resolvedId = catalogId?.takeIf { id -> catalog.any { it.id == id } }
            ?: matchCatalogId(name, substance)

        val entry = resolvedId?.let { id -> catalog.firstOrNull { it.id == id } }
        val medInfo = resolvedId?.let { file?.medications?.get(it) }

        // Specific content needs both a catalog entry and a medications entry for the id. If only
        // the entry exists, the code falls through and still uses the entry's drug class.
        if (entry != null && medInfo != null) {
            // The classes map is keyed by the enum constant name, not by its label.
            val cls = file?.classes?.get(entry.drugClass.name)
            return MedicationEducation(
                title = entry.displayName,
                substance = entry.substance,
                classLabel = cls?.label ?: entry.drugClass.label,
                usedFor = medInfo.usedFor,
                commonSideEffects = medInfo.commonSideEffects,
                watchSymptoms = medInfo.watchSymptoms,
                tips = medInfo.tips.ifEmpty { entry.usageTips ?: cls?.tips.orEmpty() },
                mealAdvice = medInfo.mealAdvice ?: cls?.mealAdvice,
                timingAdvice = medInfo.timingAdvice ?: cls?.timingAdvice,
                interactionNotes = medInfo.interactionNotes ?: cls?.interactionNotes,
                disclaimer = disclaimer,
                isSpecific = true
            )
        }

        // 2) No specific match → try the provided/inferred drug class.
        val cls = drugClass
            ?: entry?.drugClass
            ?: inferDrugClass(name = name, substance = substance)

        // A caller-supplied drugClass takes precedence over the matched entry's class, even when
        // they differ.
        val classInfo = cls?.let { file?.classes?.get(it.name) }

        // A blank or whitespace-only name does not become the title. The class label is used
        // instead, then the generic word.
        val title = name?.trim()?.takeIf { it.isNotEmpty() } ?: classInfo?.label ?: "Medikament"
        return MedicationEducation(
            title = title,
            substance = substance,
            classLabel = classInfo?.label ?: cls?.label,
            usedFor = classInfo?.usedFor
                ?: "Zu diesem Präparat liegen in ParkDaily noch keine spezifischen Hinweise vor. Frag dein Behandlungsteam oder die Apotheke.",
            commonSideEffects = classInfo?.commonSideEffects ?: emptyList(),
            watchSymptoms = classInfo?.watchSymptoms ?: emptyList(),
            tips = classInfo?.tips ?: emptyList(),
            mealAdvice = classInfo?.mealAdvice,
            timingAdvice = classInfo?.timingAdvice,
            interactionNotes = classInfo?.interactionNotes,
            disclaimer = disclaimer,
            isSpecific = false
        )
    }

    /**
     * Best catalog id for a free-text entry, or null. Compares lowercased
     * text against the catalog id, display name and substance.
     */
    fun resolveCatalogId(name: String? = null, substance: String? = null): String? =
        matchCatalogId(name, substance)

    // --- Internals ---------------------------------------------------------

    private fun matchCatalogId(name: String?, substance: String?): String? {
        val candidates = listOfNotNull(name, substance)
            .map { it.lowercase() }
            .filter { it.isNotEmpty() }
        // Both values null or empty means no catalog match is attempted.
        if (candidates.isEmpty()) return null

        // Prefer an entry whose id, displayName or substance contains the input
        // or is contained in it, with the longest (most specific) overlap.
        var bestId: String? = null
        // Starts below zero so that the first real match, with a score of at least 1, is always
        // taken.
        var bestScore = -1
        for (entry in catalog) {
            val keys = listOf(entry.id.lowercase(), entry.displayName.lowercase(), entry.substance.lowercase())
            for (candidate in candidates) {
                for (key in keys) {
                    // An empty key is contained in every candidate and would match any input.
                    if (key.isEmpty()) continue
                    if (candidate.contains(key) || key.contains(candidate)) {
                        // One string contains the other, so the shorter length equals the overlap.
                        // For example, "madopar 125" against key "madopar" scores 7. Because the
                        // comparison is strictly greater, ties go to the earlier catalog entry.
                        val score = minOf(candidate.length, key.length) // prefer tighter overlap
                        if (score > bestScore) {
                            bestScore = score
                            bestId = entry.id
                        }
                    }
                }
            }
        }
        return bestId
    }

    companion object {
        /**
         * Map free-text medication name or substance to a drug class.
         * Best-effort; returning null gives the generic fallback.
         */
        fun inferDrugClass(name: String? = null, substance: String? = null): MedDrugClass? {
            // Name and substance are joined with a space, so a fragment such as "mao b" can match
            // across the boundary between the two values.
            val haystack = listOfNotNull(name, substance).joinToString(" ").lowercase()
            if (haystack.isBlank()) return null

            // The first matching branch wins. A combination product such as "stalevo" is classed
            // as levodopa even if the text also names a COMT inhibitor.
            return when {
                // Levodopa products / physiological precursor.
                listOf("levodopa", "madopar", "sinemet", "stalevo", "nacom",
                       "duodopa", "isicom", "levodop").any { it in haystack } ->
                    MedDrugClass.levodopa

                // Dopamine agonists.
                listOf("pramipexol", "ropinirol", "rotigotin", "neupro",
                       "apomorphin", "piribedil", "sifrol", "requip").any { it in haystack } ->
                    MedDrugClass.agonist

                // MAO-B inhibitors.
                listOf("rasagilin", "selegilin", "safinamid", "xadago", "azilect",
                       "jumex", "eldepryl", "mao-b", "mao b", "maohemmer",
                       "mao-hemmer").any { it in haystack } ->
                    MedDrugClass.maoB

                // COMT inhibitors.
                listOf("entacapon", "opicapon", "tolcapon", "ongentys",
                       "comtess", "tasmar").any { it in haystack } ->
                    MedDrugClass.comt

                else -> null
            }
        }
    }
}
