package com.example.parkdaily.data

import android.content.Context
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * PZN-Lookup: Lokaler Index aus pd_medication_packages.json.
 */
class PZNLookupService(private val context: Context) {

    data class Result(
        val name: String,
        val dose: String? = null,
        val form: String? = null,
        val substances: List<String> = emptyList(),
        val catalogId: String? = null,
        val drugClass: MedDrugClass? = null,
        val packSize: Int? = null,
        val packUnit: String? = null,
    )

    companion object {
        private const val ASSET_NAME = "pd_medication_packages.json"

        /**
         * PZN vergleichbar machen: Ziffern extrahieren, führende Nullen entfernen.
         * OCR "04151340" und Katalog "4151340" → beide "4151340".
         */
        fun normalizePZN(pzn: String): String =
            pzn.filter { it.isDigit() }.trimStart('0').ifEmpty { "0" }

        // A miss is cached as null, which a ConcurrentHashMap can't hold.
        private val cache: MutableMap<String, Result?> = Collections.synchronizedMap(HashMap())

        private var localIndexMap: Map<String, Result>? = null

        /** Extrahiert Dosierung mit Einheit aus einem Text, z.B. "10 mg"; sonst null */
        private fun doseFromProductName(name: String): String? {
            // Only the first match counts, so for "100/25 mg" the result is "25 mg", because "100"
            // is followed by "/" and not a unit.
            Regex("""\d+([.,]\d+)?\s*(mg|mcg|µg|ml|g)\b""", RegexOption.IGNORE_CASE).find(name)?.let {
                return it.value.trim()
            }
            return null
        }
    }

    /** Lokaler Index aus assets/pd_medication_packages.json (normalisierte PZN → Result). Leer bei Fehler. */
    private fun getLocalIndex(): Map<String, Result> {
        // Loaded once under a lock shared by every instance, so concurrent first lookups parse it once.
        synchronized(PZNLookupService) {
            localIndexMap?.let { return it }
            val map = HashMap<String, Result>()
            try {
                val raw = context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
                val file = Json { ignoreUnknownKeys = true }.decodeFromString(PDMedicationPackagesFile.serializer(), raw)
                for (pkg in file.packages) {
                    val key = normalizePZN(pkg.pzn)
                    // The first package per normalized PZN wins, and later duplicates are ignored.
                    if (key !in map) map[key] = pkg.toResult()
                }
            } catch (_: Exception) { /* Asset fehlt / Parse-Fehler → leerer Index */ }
            // A failed load is stored too, so a missing or broken asset is not read again and every
            // lookup then misses.
            localIndexMap = map
            return map
        }
    }

    private fun PDMedicationPackageIndexEntry.toResult(): Result {
        // A blank brand falls back to displayName.
        val name = brand?.trim().orEmpty().ifEmpty { displayName.trim() }
        val dose = doseFromProductName(strengthLabel.orEmpty())
        val substances = mutableListOf<String>()
        substance?.trim()?.takeIf { it.isNotEmpty() }?.let { substances.addAll(it.split("/").map { p -> p.trim() }.filter { p -> p.isNotEmpty() }) }
        // Class levodopa without a levodopa substance puts "Levodopa" at the front of the list.
        if (drugClass.equals("levodopa", ignoreCase = true) && substances.none { s -> s.contains("levodopa", ignoreCase = true) }) {
            substances.add(0, "Levodopa")
        }
        // valueOf needs the exact enum constant name, so any other spelling falls back to
        // inference from the name and the joined substances.
        val resolvedClass = drugClass?.let { runCatching { MedDrugClass.valueOf(it) }.getOrNull() }
            ?: MedicationInfoService.inferDrugClass(name, substances.joinToString(" "))
        return Result(name, dose, form?.trim()?.takeIf { it.isNotEmpty() }, substances, catalogId, resolvedClass, packSize, packUnit?.trim()?.takeIf { it.isNotEmpty() })
    }

    /**
     * @param pzn PZN (beliebige Länge erlaubt, wird normalisiert für Vergleich)
     * @return Medikamenteninfo oder null, wenn leer oder nicht im lokalen Index
     */
    suspend fun lookup(pzn: String): Result? = withContext(Dispatchers.IO) {
        val raw = pzn.trim()
        // Blank input returns null without touching the cache.
        if (raw.isEmpty()) return@withContext null

        val normalized = normalizePZN(raw)
        if (cache.containsKey(normalized)) {
            return@withContext cache[normalized]
        }

        val local = getLocalIndex()[normalized]
        if (local != null) {
            cache[normalized] = local
            return@withContext local
        }
        cache[normalized] = null
        null
    }
}
