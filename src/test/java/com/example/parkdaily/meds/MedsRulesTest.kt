/*
 * Checks the medication content and the offline question answering behind the info sheet and the
 * form, using the real assets reached through Robolectric's context. It covers the catalog and the
 * package list that points into it, and the order in which MedicationInfoService resolves
 * education text. It also covers drug-class inference from free text. Last, it checks how
 * MedicationQAEngine classifies a question and builds an answer from a Knowledge value, falling
 * back step by step when fields are empty.
 */
package com.example.parkdaily.meds

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.parkdaily.data.ContentLoader
import com.example.parkdaily.data.MedDrugClass
import com.example.parkdaily.data.MedicationInfoService
import com.example.parkdaily.data.MedicationQAEngine
import com.example.parkdaily.data.MedicationQAEngine.Intent
import com.example.parkdaily.data.asQAKnowledge
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the medication info sheet and the form rest on: catalog, education lookup, offline answers. */
@RunWith(RobolectricTestRunner::class)
class MedsRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun catalogHoldsTheSharedIdsAndEveryPackageResolvesToOne() {
        val catalog = ContentLoader(ctx).loadPDMedications()
        // The ids and their order must match exactly.
        assertEquals(
            listOf(
                "levodopa_benserazid", "levodopa_carbidopa", "levodopa_carbidopa_entacapon", "pramipexol", "ropinirol",
                "rotigotin", "rasagilin", "safinamid", "entacapon", "opicapon", "amantadin",
            ),
            catalog.map { it.id },
        )
        // Every entry needs at least one strength, each with positive milligrams and a positive
        // LEDD factor.
        assertTrue(catalog.all { e -> e.strengths.isNotEmpty() && e.strengths.all { it.activeMg > 0 && it.leddFactor > 0 } })
        // The package file is parsed raw; entries without catalogId are skipped, at least one must
        // remain, and every remaining id must exist in the catalog.
        val packages = ctx.assets.open("pd_medication_packages.json").bufferedReader().use { it.readText() }
        val ids = Json.parseToJsonElement(packages).jsonObject["packages"]!!.jsonArray
            .mapNotNull { it.jsonObject["catalogId"]?.jsonPrimitive?.content }
        assertTrue(ids.isNotEmpty() && ids.all { id -> catalog.any { it.id == id } })
    }

    @Test fun educationIsResolvedByIdThenNameThenClassThenGeneric() {
        val service = MedicationInfoService(ctx)
        // A catalog id gives the specific text, with title and class label.
        val byId = service.education(catalogId = "rotigotin")
        assertTrue(byId.isSpecific)
        assertEquals("Rotigotin-Pflaster (Neupro)", byId.title)
        assertEquals("Dopaminagonist", byId.classLabel)

        // Free text that names a catalog entry finds its specific text.
        val byName = service.education(name = "Nacom")
        assertTrue(byName.isSpecific)
        assertEquals("Levodopa/Carbidopa", byName.substance)
        // Without own tips the catalog entry's usage tips are shown.
        assertTrue(byName.tips.any { it.startsWith("Eiweißreiche Mahlzeiten") })

        // An unknown name with a class gives class-level text but keeps the typed name as title.
        val byClass = service.education(name = "Selegilin", drugClass = MedDrugClass.maoB)
        assertFalse(byClass.isSpecific)
        assertEquals("Selegilin", byClass.title)
        assertEquals("MAO-B-Hemmer", byClass.classLabel)

        // A blank name with no class falls through to the generic text.
        val generic = service.education(name = "  ")
        assertFalse(generic.isSpecific)
        assertEquals("Medikament", generic.title)
        assertTrue(generic.usedFor.startsWith("Zu diesem Präparat liegen"))
    }

    @Test fun drugClassIsInferredFromNameOrSubstanceFirstMatchWins() {
        // Stalevo with Entacapon yields levodopa rather than COMT, because the earlier match wins.
        assertEquals(MedDrugClass.levodopa, MedicationInfoService.inferDrugClass("Stalevo", "Entacapon"))
        assertEquals(MedDrugClass.agonist, MedicationInfoService.inferDrugClass(null, "Rotigotin"))
        // The words split over name and substance still give MAO-B.
        assertEquals(MedDrugClass.maoB, MedicationInfoService.inferDrugClass("mao", "b hemmer"))
        // The substance can be left out.
        assertEquals(MedDrugClass.comt, MedicationInfoService.inferDrugClass("Ongentys"))
        assertNull(MedicationInfoService.inferDrugClass("Ibuprofen"))
        // Blank input yields no class.
        assertNull(MedicationInfoService.inferDrugClass(" "))
    }

    @Test fun questionsAreClassifiedByKeywordsAndPhrases() {
        // Whitespace only is classed as EMPTY.
        assertEquals(Intent.EMPTY, MedicationQAEngine.classify("   ").intent)
        // Umlauts are normalised before matching ("wofür" → "wofuer").
        assertEquals(Intent.INDICATION, MedicationQAEngine.classify("Wofür ist das?").intent)
        val timing = MedicationQAEngine.classify("Wann soll ich das morgens nehmen?")
        assertEquals(Intent.TIMING, timing.intent)
        // The timing question scores 35; below, "Hallo" matches no keyword and falls to GENERAL
        // with a score of 1.
        assertEquals(35, timing.score)
        assertEquals(Intent.DRIVING_SLEEP, MedicationQAEngine.classify("Darf ich Auto fahren?").intent)
        val unknown = MedicationQAEngine.classify("Hallo")
        assertEquals(Intent.GENERAL, unknown.intent)
        assertEquals(1, unknown.score)
    }

    @Test fun mealAnswerFallsBackFromAdviceToTipsToClassToGeneric() {
        val base = MedicationQAEngine.Knowledge(title = "X", usedFor = "Wofür.", disclaimer = "")
        val q = "Mit Essen nehmen?"
        // The meal advice is trimmed and returned alone.
        assertEquals("Nüchtern.", MedicationQAEngine.composeOffline(q, base.copy(mealAdvice = " Nüchtern. ")).text)
        assertEquals(
            "Mit Abstand zum Frühstück. Bei Unsicherheit Packungsbeilage oder Apotheke fragen.",
            MedicationQAEngine.composeOffline(q, base.copy(tips = listOf("Mit Abstand zum Frühstück.", "Viel trinken."))).text,
        )
        // Without advice or tips, the answer names the class label.
        assertTrue(MedicationQAEngine.composeOffline(q, base.copy(classLabel = "Levodopa")).text.startsWith("Bei Levodopa"))
        // With nothing at all, a generic sentence names the title.
        assertTrue(MedicationQAEngine.composeOffline(q, base).text.contains("nichts Spezielles zu Essen bei X"))
    }

    @Test fun otherAnswersUseTheirListsOrSayNothingIsKnown() {
        // A real catalog entry converted with asQAKnowledge.
        val k = MedicationInfoService(ctx).education(catalogId = "amantadin").asQAKnowledge()
        val warnings = MedicationQAEngine.composeOffline("Worauf muss ich achten?", k)
        // The warnings are joined with commas into one sentence.
        assertEquals("Besonders aufmerksam werden bei: Verwirrtheit, Halluzinationen.", warnings.text)
        assertEquals("Letzte Dosis möglichst nicht nach 16 Uhr.", MedicationQAEngine.composeOffline("Welche Uhrzeit?", k).text)
        val general = MedicationQAEngine.composeOffline("Hallo", k)
        assertEquals(Intent.GENERAL, general.intent)
        // The general answer opens with the usedFor text.
        assertTrue(general.text.startsWith(k.usedFor))

        val bare = MedicationQAEngine.Knowledge(title = "X", usedFor = "Wofür.", disclaimer = "")
        // With empty lists the answers say nothing is known; the application answer names the
        // title.
        assertTrue(MedicationQAEngine.composeOffline("Nebenwirkungen?", bare).text.startsWith("Zu Nebenwirkungen liegen keine"))
        assertTrue(MedicationQAEngine.composeOffline("Pflaster auf die Haut?", bare).text.startsWith("Für X sind keine speziellen"))
    }
}
