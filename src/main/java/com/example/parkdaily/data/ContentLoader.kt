/*
 * Reads bundled JSON files from the app's assets and turns them into data-model lists or single
 * exercise blocks with kotlinx.serialization. Each public loader opens its own fixed asset file,
 * reads the whole text, and decodes it with one shared Json configuration. Nothing is cached, so
 * every call rereads and reparses the file. Only loadDailyTips catches decoding errors and returns
 * an empty list; the other loaders let a malformed file throw to the caller.
 */
package com.example.parkdaily.data

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

class ContentLoader(private val context: Context) {

    /**
     * ignoreUnknownKeys lets assets carry extra fields without failing, and coerceInputValues
     * replaces a null or unknown enum value with the property's default, where one exists.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    fun loadDayPlans(): List<DayPlan> {
        // The reader is closed by use even if reading throws; a missing asset makes open throw an
        // IOException before any decoding.
        val raw = context.assets.open("exercises.json").bufferedReader().use { it.readText() }
        return json.decodeFromString(ListSerializer(DayPlan.serializer()), raw)
    }

    fun loadNutrition(): List<NutritionDay> {
        val raw = context.assets.open("nutrition.json").bufferedReader().use { it.readText() }
        return json.decodeFromString(ListSerializer(NutritionDay.serializer()), raw)
    }

    /**
     * This asset holds a single JSON object, not an array, so it is decoded directly as an
     * ExerciseBlock; a top-level array here would fail.
     */
    fun loadBalanceBlock(): ExerciseBlock {
        val raw = context.assets.open("balance_exercises.json").bufferedReader().use { it.readText() }
        return json.decodeFromString(ExerciseBlock.serializer(), raw)
    }

    fun loadBigBlock(): ExerciseBlock {
        val raw = context.assets.open("big_exercises.json").bufferedReader().use { it.readText() }
        return json.decodeFromString(ExerciseBlock.serializer(), raw)
    }

    fun loadEOPDTips(): List<EOPDTip> {
        val raw = context.assets.open("eopd_tips.json").bufferedReader().use { it.readText() }
        return json.decodeFromString(ListSerializer(EOPDTip.serializer()), raw)
    }

    fun loadPDMedications(): List<PDMedicationCatalogEntry> {
        val raw = context.assets.open("pd_medications.json").bufferedReader().use { it.readText() }
        return json.decodeFromString(ListSerializer(PDMedicationCatalogEntry.serializer()), raw)
    }

    fun loadLogopedicsExercises(): List<LogopedicsItem> {
        val raw = context.assets.open("logopedics_exercises.json").bufferedReader().use { it.readText() }
        return json.decodeFromString(ListSerializer(LogopedicsItem.serializer()), raw)
    }

    fun loadMeditations(): List<MeditationItem> {
        val raw = context.assets.open("meditations.json").bufferedReader().use { it.readText() }
        return json.decodeFromString(ListSerializer(MeditationItem.serializer()), raw)
    }

    fun loadMovementExercises(): List<MovementExerciseItem> {
        val raw = context.assets.open("movement_exercises.json").bufferedReader().use { it.readText() }
        return json.decodeFromString(ListSerializer(MovementExerciseItem.serializer()), raw)
    }

    fun loadLearnCards(): List<LearnCard> {
        val raw = context.assets.open("learn_cards.json").bufferedReader().use { it.readText() }
        return json.decodeFromString(ListSerializer(LearnCard.serializer()), raw)
    }

    fun loadDailyTips(): List<DailyTip> {
        val raw = context.assets.open("daily_tips.json").bufferedReader().use { it.readText() }
        // The try covers decoding only, so a missing daily_tips.json still throws from open.
        return try { json.decodeFromString(ListSerializer(DailyTip.serializer()), raw) } catch (e: Exception) { emptyList() }
    }

    /**
     * Because T is reified, serializer<T>() resolves the serializer from the type argument, so the
     * caller chooses the result type.
     */
    private inline fun <reified T> load(fileName: String): T {
        val raw = context.assets.open(fileName).bufferedReader().use { it.readText() }
        return json.decodeFromString(serializer<T>(), raw)
    }

    /** Load a top-level List<T> asset (falls back to empty if it can't be parsed). */
    private inline fun <reified T> loadListOrWrapped(fileName: String): List<T> {
        val raw = context.assets.open(fileName).bufferedReader().use { it.readText() }
        return try {
            // Any decoding exception, including a root that is an object rather than an array,
            // yields an empty list.
            json.decodeFromString(ListSerializer(serializer<T>()), raw)
        } catch (e: Exception) {
            emptyList()
        }
    }
}
